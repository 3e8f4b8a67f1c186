/*
 * Renders a table with one row per project and a final row for tasks that have no project, each
 * showing a done count, an open count and formatted focus time. The class is an operator extension
 * on ColumnScope, so a caller places it inside an existing Column. Done counts come from
 * stats.doneList, open counts scan every task in store.state.tasks, and focus minutes come from
 * one store.focusByProject call over range.from to range.to. Nothing is remembered between
 * recompositions, so every count is recomputed each time the composable runs.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStats
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.hexColor

/**
 * Per-project breakdown for the selected range: tasks completed, remaining open tasks,
 * and focus time. Plain rows.
 */
internal class ReviewPanel(
    private val store: AgendaStore,
    private val range: PeriodRange,
    private val colors: AgendaColors,
    private val stats: AgendaStats,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Read once per composition, and the project rows below follow this list's order.
        val projects = store.state.projects

        Column {
            // Header row
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                // The header widths (weight 1, then 38, 38 and 54 dp) must match those in every
                // data row, or the figures drift out from under their labels.
                Text(
                    "Project",
                    color = colors.muted,
                    fontSize = 9.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "Done",
                    color = colors.muted,
                    fontSize = 9.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(38.dp),
                )
                Text(
                    "Open",
                    color = colors.muted,
                    fontSize = 9.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(38.dp),
                )
                Text(
                    "Focus",
                    color = colors.muted,
                    fontSize = 9.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(54.dp),
                )
            }

            // Fetched once before the loop so each row does a map lookup instead of a store query;
            // keys are project ids, and the unassigned row reads the key "none".
            val focusMap = store.focusByProject(range.from, range.to)

            for (p in projects) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 6 dp dot in the project's color, parsed from its hex string and clipped to
                    // a circle.
                    Box(Modifier.size(6.dp).clip(CircleShape).background(hexColor(p.color)))
                    Spacer(Modifier.width(5.dp))
                    // The name takes the leftover width and is cut to one line with an ellipsis,
                    // so a long name never pushes the number columns aside.
                    Text(p.name, color = colors.text, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Counts the entries in stats.doneList whose projectId matches, so a project
                    // with none shows 0.
                    Text(stats.doneList.count { it.projectId == p.id }.toString(), color = colors.text, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.width(38.dp))
                    // Scans every task in the store with no range applied in this code; any status
                    // other than the exact string "done" counts as open.
                    Text(store.state.tasks.count { it.projectId == p.id && it.status != "done" }.toString(), color = colors.text, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.width(38.dp))
                    // A project missing from focusMap shows 0 minutes, formatted by
                    // Dates.fmtMinutes.
                    Text(Dates.fmtMinutes(focusMap[p.id] ?: 0), color = colors.muted, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.width(54.dp))
                }
            }

            // Unassigned row
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // This row is shown even when all its counts are zero, and uses the faint color to
                // set it apart from real projects.
                Text("Unassigned", color = colors.faint, fontSize = 10.5.sp, modifier = Modifier.weight(1f))
                // Matches tasks whose projectId is null, mirroring the per-project done and open
                // counts above.
                Text(stats.doneList.count { it.projectId == null }.toString(), color = colors.muted, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.width(38.dp))
                Text(store.state.tasks.count { it.projectId == null && it.status != "done" }.toString(), color = colors.muted, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.width(38.dp))
                // Unassigned focus time sits under the literal key "none" rather than under a null
                // key.
                Text(Dates.fmtMinutes(focusMap["none"] ?: 0), color = colors.muted, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.width(54.dp))
            }
        }
    }
}
