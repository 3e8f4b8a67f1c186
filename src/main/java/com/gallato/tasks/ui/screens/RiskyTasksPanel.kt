/*
 * Shows the tasks the caller marks as at risk, or a single note when the list is empty. It is an
 * extension on ColumnScope, so its output goes straight into the caller's Column. It does no
 * filtering or sorting, so rows appear in the order given. Each row has a warning dot, the title
 * and a label with the due day and estimate.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors

/** Body of the panel listing tasks at risk, or a note when there are none. */
@Composable
internal fun ColumnScope.RiskyTasksPanel(
    risky: List<Task>,
    colors: AgendaColors,
) {
    // An empty list gives one muted line of text instead of an empty column.
    if (risky.isEmpty()) {
        Text(
            text = "Nothing at risk right now. Longer tasks due this week all have a block.",
            color = colors.muted,
            fontSize = 10.5.sp,
        )
    } else {
        // The nested column spaces rows 6dp apart, separate from the caller's own spacing.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            for (t in risky) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(colors.warning),
                    )
                    Spacer(Modifier.width(7.dp))
                    // weight(1f) gives the title only the width left after the dot, spacer and
                    // trailing label. A long title is cut to one line with an ellipsis instead of
                    // pushing the label out of the row.
                    Text(
                        text = t.title,
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = 11.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The label joins Dates.relativeDay of the due value and Dates.fmtMinutes of
                    // the estimate with a middle dot. In a Row, unweighted children are measured
                    // before weighted ones, so this label keeps its full width.
                    Text(
                        text = Dates.relativeDay(t.due) + " · " + Dates.fmtMinutes(t.estimate),
                        color = colors.warning,
                        fontSize = 9.5.sp,
                    )
                }
            }
        }
    }
}
