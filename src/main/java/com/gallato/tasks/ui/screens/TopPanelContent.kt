/*
 * Builds the body of a column panel that summarises ranked task/score pairs and, when one is
 * given, spotlights the top pair. The returned lambda runs inside a ColumnScope, so the tiles can
 * split the row width by weight. The counts come from the ranked list and from the store's overdue
 * check. The spotlight card queries the store again for dependants and the goal name. Clicking the
 * card passes the top task's id to onOpenTask.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.StatTile

/** Summary tiles for the ranked tasks, followed by a clickable card for the top-scored task. */
@Composable
internal fun columnTopPanelContent(
    top: Pair<Task, Int>?,
    colors: AgendaColors,
    ranked: List<Pair<Task, Int>>,
    store: AgendaStore,
    onOpenTask: (String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each of the four tiles gets weight 1f, so they share the row width equally.
        StatTile("Open", ranked.size.toString(), null, modifier = Modifier.weight(1f))
        // Whether a task is overdue is decided by the store, not read from the task alone.
        StatTile("Overdue",
            ranked.count { store.isOverdue(it.first) }.toString(),
            null,
            modifier = Modifier.weight(1f)
        )
        // This is an exact, case-sensitive match on the string "high", so other spellings are not
        // counted.
        StatTile("High",
            ranked.count { it.first.priority == "high" }.toString(),
            null,
            modifier = Modifier.weight(1f)
        )
        // With no top pair, the tile shows 0 rather than staying empty.
        StatTile("Top score",
            (top?.second ?: 0).toString(),
            null,
            highlight = true,
            modifier = Modifier.weight(1f)
        )
    }

        if (top != null) {
            // The spacer and the card appear only when a top pair exists.
            Spacer(Modifier.size(10.dp))
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onOpenTask(top.first.id) },
                shape = RoundedCornerShape(9.dp),
                color = colors.accent.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, colors.accent.copy(alpha = 0.35f))
            ) {
                TopScoreDetails(colors, top, store)
            }
        }
    }

/** The top task's card: its title, its score and the factors behind it. */
@Composable
private fun TopScoreDetails(colors: AgendaColors, top: Pair<Task, Int>, store: AgendaStore) {
    val t = top.first
    // Counts every task in the store whose blockedBy list holds this task's id, which is how many
    // tasks it would unblock.
    val unblocks = store.state.tasks.count { it.blockedBy.contains(t.id) }
    Column(Modifier.padding(11.dp)) {
        Text("Top pick · score ${top.second}", color = colors.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(t.title, color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // listOfNotNull drops the parts that are missing. For example, priority "high", no due
        // date, estimate 0, unblocks 2 and no goal give "high priority · unblocks 2".
        Text(
            listOfNotNull(
                if (t.priority != "none") "${t.priority} priority" else null,
                t.due?.let { "due ${Dates.relativeDay(it)}" },
                if (t.estimate > 0) Dates.fmtMinutes(t.estimate) else null,
                if (unblocks > 0) "unblocks $unblocks" else null,
                store.goal(t.goalId)?.let { "goal: ${it.name}" },
            ).joinToString(" · "),
            color = colors.muted, fontSize = 10.sp,
        )
    }
}
