/*
 * Lays out the Today panel body inside a caller's Column: a header row with a greeting, the
 * long-form date, a one-line summary and a New task button on the left and a goal ring on the
 * right, followed by a row of four stat tiles. Every value arrives as a parameter already computed
 * by the caller, so the composable only formats and arranges it. The button's click handler is
 * built from onNewTask.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.ScoreRing
import com.gallato.tasks.ui.StatTile

import kotlin.math.roundToInt

/** The body of the "Today" panel on Today: greeting + date + summary with the quick actions and the
 *  goal ring, then the stat row. */
@Composable
internal fun ColumnScope.TodayPanelContent(
    colors: AgendaColors, date: String, tasks: List<Task>, done: List<Task>, doneToday: Int, goal: Int,
    focusMins: Int, streak: Int, overdue: List<Task>,
    store: AgendaStore, notify: (String) -> Unit, onNewTask: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all the width the fixed 72dp ring leaves, so the ring
        // keeps its size beside long text.
        Column(Modifier.weight(1f)) {
            Text(greeting(), color = colors.muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            Text(Dates.fmtLong(date), color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Counts come straight from list sizes: 3 done of 5 tasks with an empty overdue list
            // reads "3 of 5 done · … focused · nothing overdue".
            Text(
                "${done.size} of ${tasks.size} done · ${Dates.fmtMinutes(focusMins)} focused · " +
                    (if (overdue.isEmpty()) "nothing overdue" else "${overdue.size} overdue"),
                color = colors.muted, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp),
                modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                Surface(
                    shape = RoundedCornerShape(8.dp), color = colors.panelAlt,
                    border = BorderStroke(1.dp, colors.border),
                    modifier = Modifier.clickable(onClick = NewTaskAction(onNewTask)),
                ) { Text("New task", color = colors.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) }
            }
        }
        // The ring receives the raw ratio and only the label is capped: doneToday 3 and goal 4
        // give 0.75 and "75%", while 6 of 4 gives 1.5 but "100%".
        ScoreRing(progress = doneToday / goal.toFloat(),
            label = "${(doneToday / goal.toFloat() * 100).roundToInt().coerceAtMost(100)}%",
            size = 72.dp, stroke = 7.dp)
    }
    Spacer(Modifier.height(12.dp))
    // Each tile has weight 1f, so the four split the row width evenly.
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // This tile compares the done list against all tasks, separately from the doneToday/goal
        // pair shown in the Goal tile.
        StatTile("Today", "${done.size}/${tasks.size}", null, modifier = Modifier.weight(1f))
        StatTile("Focus", Dates.fmtMinutes(focusMins), null, modifier = Modifier.weight(1f))
        StatTile("Streak", "${streak}d", null, modifier = Modifier.weight(1f))
        StatTile("Goal", "${doneToday}/$goal", null, modifier = Modifier.weight(1f))
    }
}
