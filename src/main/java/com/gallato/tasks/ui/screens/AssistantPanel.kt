/*
 * Renders, inside a caller's column, a list of due tasks without a time block and, when tasks are
 * overdue, a banner whose action calls the store and then reports through notify. Both parts take
 * their colours from the passed AgendaColors.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors

/**
 * As a ColumnScope extension it can only be called inside a Column, and its texts stack into that
 * column.
 */
@Composable
internal fun ColumnScope.AssistantPanel(
    unscheduled: List<Task>,
    c: AgendaColors,
    overdue: List<Task>,
    store: AgendaStore,
    today: String,
    notify: (String) -> Unit
) {
    if (unscheduled.isEmpty()) {
        Text("Every task due in the next three days has a time block.",
            fontSize = 10.5.sp, color = c.muted)
    } else {
        // The count uses the full list, so eleven unscheduled tasks read "11" while only eight
        // rows appear.
        Text("${unscheduled.size} tasks due soon have no block yet.", color = c.text, fontSize = 11.sp)
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Only the first eight unscheduled tasks are listed
            unscheduled.take(8).forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("•", color = c.accent, fontSize = 12.sp)
                    Spacer(Modifier.width(5.dp))
                    // Weight gives the title the width left after the bullet and date, so a long
                    // title is cut with an ellipsis and the date stays visible.
                    Text(t.title, modifier = Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis, color = c.muted, fontSize = 10.5.sp)
                    Text(Dates.relativeDay(t.due), fontSize = 9.sp, color = c.faint)
                }
            }
        }
    }
    if (overdue.isNotEmpty()) {
        BannerLine("${overdue.size} overdue tasks are still open.", "Move to today", c.warning) {
            // Today is passed as both arguments, and the notice is sent only after carryOver
            // returns.
            store.carryOver(today, today)
            notify("Overdue tasks moved to today.")
        }
    }
}
