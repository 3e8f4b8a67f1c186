/*
 * Draws the habits panel from values the caller has already computed. HabitsPanelContent returns a
 * ColumnScope lambda that shows a summary header, a button that opens the habit dialog in "new"
 * mode through the two shared states, and four stat tiles. HabitsHeatMap reads the current day and
 * the habit logs from the store when it composes. It then lays out 12 week columns of 7 day cells
 * each, with each cell shaded by how many habits were kept that day.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.StatTile

import kotlin.math.roundToInt

// Panel body: title row with the add button, then a row of habit stat tiles.
internal fun HabitsPanelContent(
    colors: AgendaColors,
    doneToday: Int,
    habits: List<Habit>,
    weekRate: Float,
    best: Int,
    dialogIdState: MutableState<String?>,
    dialogOpenState: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    val c = colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Taking weight 1 gives this column all the width the button does not use, so the button
        // sits at the row's end.
        Column(Modifier.weight(1f)) {
            Text(text = "Daily routines", color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // weekRate is a fraction, so 0.666 becomes 66.6 and rounds to 67%, the same value the
            // Week tile shows.
            Text(
                text = "$doneToday/${habits.size} done today \u00b7 ${(weekRate * 100).roundToInt()}% this week \u00b7 best ${best}d",
                color = c.muted, fontSize = 10.sp
            )
        }
        Surface(
            modifier = Modifier.clickable(onClick = remember {
                // With no keys, remember keeps the first action built here across recompositions,
                // holding the state objects from that first call. A null id opens a new habit.
                {
                    // The id is cleared before the open flag is set, so the dialog is opened with
                    // no habit selected.
                    dialogIdState.value = null
                    dialogOpenState.value = true
                }
            }),
            shape = RoundedCornerShape(9.dp), color = c.accent, content = {
                Text("New habit", Modifier.padding(horizontal = 11.dp, vertical = 8.dp), color = c.accentOn,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        )
    }
    Spacer(Modifier.size(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // All four tiles share equal weight, so they split the row into four equal widths, and
        // only Today is highlighted.
        StatTile(label = "Today", value = "$doneToday/${habits.size}", null, highlight = true, modifier = Modifier.weight(1f))
        StatTile(label = "Week", value = "${(weekRate * 100).roundToInt()}%", null, modifier = Modifier.weight(1f))
        StatTile(label = "Best streak", value = "${best}d", null, modifier = Modifier.weight(1f))
        StatTile(label = "Tracking", value = habits.size.toString(), null, modifier = Modifier.weight(1f))
    }
}

/** The heat map of recent weeks: one cell per day, tinted by the share of habits kept. */
internal class HabitsHeatMap(
    private val store: AgendaStore,
    private val habits: List<Habit>,
    private val colors: AgendaColors,
) {
    /**
     * As a member extension on ColumnScope, this can only be called inside a Column with the map
     * in scope, for example with(map) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
            val today = store.today()
            // The column offsets run from 0 to 83, so the grid spans from 77 days before the
            // current week's start to 6 days after it. The last column is therefore the current
            // week, including days that come after today.
            val gridStart = store.addDays(store.startOfWeek(today), -77)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // ~12 semanas
                repeat(12) { w ->
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Each column is one week, and d picks the day within it, so cells are
                        // numbered down each column before moving to the next.
                        repeat(7) { d ->
                            val day = store.addDays(gridStart, (w * 7 + d).toLong())
                            // A day counts only when its log entry is exactly true, so a missing
                            // or false entry counts as not done.
                            val done = habits.count { it.log[day] == true }
                            // The guard avoids dividing by zero when there are no habits; done is
                            // then 0 too, so the cell gets the track color.
                            val ratio = if (habits.isEmpty()) 0f else done.toFloat() / habits.size
                            // Alpha scales from 0.25 to 1: with 1 of 4 habits kept it is 0.25 +
                            // 0.75 × 0.25 = 0.4375, and with all kept it is 1.
                            Box(
                                Modifier
                                    .size(14.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(
                                        if (done == 0) colors.track
                                        else colors.positive.copy(alpha = 0.25f + 0.75f * ratio)
                                    )
                            )
                        }
                    }
                }
            }
    }
}
