/*
 * Renders the completed-task panel: an empty-state box when AgendaStats.doneList is empty,
 * otherwise one compact row per task. Each row shows a check icon, the title and the day it was
 * completed, with colours taken from AgendaColors.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStats
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.EmptyBox

@Composable
internal fun ColumnScope.DoneListPanel(stats: AgendaStats, colors: AgendaColors) {
    // The placeholder appears only when there are no completed tasks at all; a single completed
    // task switches to the list.
    if (stats.doneList.isEmpty()) {
        EmptyBox(
            Icons.Filled.Check, "Nothing completed yet", "Finish a task and it shows up here.",
        )
    } else {
        // A null completedAt sorts below any timestamp, so those tasks come last and are the first
        // dropped by take(40).
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Most recently completed first, capped at 40 rows
            stats.doneList.sortedByDescending { it.completedAt }.take(40).forEach { t ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Check, null, Modifier.size(12.dp),
                        tint = colors.positive,
                    )
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) gives the title only the width left after the icon and date, so a
                    // long title ends in an ellipsis and the date stays visible.
                    Text(
                        t.title,
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // A task without completedAt gets an empty date label.
                    val day =
                        t.completedAt?.let { Dates.fmtDay(Dates.dateFromMillis(it)) } ?: ""
                    Text(day, color = colors.faint, fontSize = 9.sp)
                }
            }
        }
    }
}
