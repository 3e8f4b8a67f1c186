/*
 * Draws a day picker: a header with previous and next arrows around the selected day's long date
 * and month, then a strip with one cell per entry in days. The selected day lives in ref, a
 * MutableState passed in from outside. The arrows step it through store.addDays and a cell click
 * sets it directly. Compose recomposes whatever reads ref.value, so the header, the cell highlight
 * and the per-cell summaries follow each change. Counts and summaries are queried from store again
 * on every composition.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.AgendaColors
import androidx.compose.material3.TextButton

/**
 * Writes to ref change the caller's state too, since the same MutableState instance is held by
 * whoever passed it in.
 */
internal class AgendaPanelContent(
    private val store: AgendaStore,
    private val ref: MutableState<String>,
    private val colors: AgendaColors,
    private val days: List<String>
) {
    /**
     * Declared as a ColumnScope extension, so it must be called inside a Column; the two Rows it
     * emits stack vertically there.
     */
    @Composable
    fun ColumnScope.Content() {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new day comes from store.addDays on the current one; the header below is
                    // always formatted from ref, so it follows the step.
                    IconButton(onClick = { ref.value = store.addDays(ref.value, -1) }) { Text("‹", color = colors.muted) }
                    // The weight(1f) column takes the width left after the two IconButtons, which
                    // keeps the arrows at the row's edges.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(Dates.fmtLong(ref.value), color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(Dates.fmtMonth(ref.value), color = colors.muted, fontSize = 9.5.sp)
                    }
                    IconButton(onClick = { ref.value = store.addDays(ref.value, 1) }) { Text("›", color = colors.muted) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Selection is plain string equality with ref.value. If the arrows step past
                    // the last entry in days, ref.value matches no entry and no cell is
                    // highlighted.
                    days.forEach { day ->
                        val selected = day == ref.value
                        // Events on the day plus open timed tasks scheduled (or due) that day
                        val count = store.eventsOn(day).size + store.state.tasks.count {
                            (it.scheduled ?: it.due) == day && it.time != null && it.status != "done"
                        }
                        // clip comes before background and clickable, so the highlight and the
                        // click ripple get the rounded corners. padding comes last, so the
                        // clickable area includes the vertical padding.
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) colors.accentSoft else Color.Transparent)
                                .clickable { ref.value = day }
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Only the first character of the DOW entry picked by Dates.dowOf is
                            // shown.
                            Text(
                                Dates.DOW[Dates.dowOf(day)].take(1),
                                color = if (selected) colors.accent else colors.faint,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Shows the day of the month from the parsed date, such as 7 rather
                            // than 07.
                            Text(
                                Dates.parse(day).dayOfMonth.toString(),
                                color = if (selected) colors.accent else colors.text,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                            )
                            // Tasks due that day and scheduled minutes; the selected day hides them,
                            // since the timeline below already shows that day.
                            Text(
                                if (selected) "" else "${store.tasksOn(day).size}t ${store.scheduledMinutes(day)}",
                                color = colors.faint,
                                fontSize = 8.sp
                            )
                            // The dot is accent-coloured whenever count is above zero. For
                            // example, one event plus one done timed task gives count 1, so the
                            // dot shows; tasks without a time never add to the count.
                            Box(
                                Modifier
                                    .size(4.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(if (count > 0) colors.accent else Color.Transparent)
                            )
                        }
                    }
                }
            }
}
