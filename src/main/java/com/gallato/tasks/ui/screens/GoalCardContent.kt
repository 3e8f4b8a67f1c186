/*
 * Renders the body of a goal's card inside a column: a tappable summary (area and timeframe chips,
 * a status chip, the name, a progress bar with a percentage, and source and deadline labels), then
 * a row of action buttons. The caller owns all UI state and passes it in as MutableState holders:
 * the selected id, the dialog id with its open flag, and the pending delete id. The buttons either
 * write into those holders or change the goal's status string through store.updateGoal. The status
 * decides which buttons appear.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.GOAL_TIMEFRAMES
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.GoalProgress
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.InfoChip
import com.gallato.tasks.ui.ProgressLine
import com.gallato.tasks.ui.hexColor
import kotlin.math.roundToInt

// Content of a goal's panel: summary (tap to select) and its action buttons.
@Composable
internal fun ColumnScope.GoalCardContent(
    isSelected: Boolean,
    goal: Goal,
    selected: MutableState<String?>,
    colors: AgendaColors,
    progress: GoalProgress,
    store: AgendaStore,
    dialogId: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
    notify: (String) -> Unit,
    deleteConfirm: MutableState<String?>,
) {
    // The whole summary column is the tap target for toggling selection.
    Column(
        modifier = Modifier.fillMaxWidth().clickable { toggleGoalSelection(isSelected, goal, selected) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            InfoChip(goal.area, hexColor(goal.color), true)
            Spacer(Modifier.width(5.dp))
            // GOAL_TIMEFRAMES is searched for a pair whose first element equals the goal's
            // timeframe, and that pair's second element is shown; with no match the chip falls
            // back to "Goal".
            InfoChip(GOAL_TIMEFRAMES.firstOrNull { it.first == goal.timeframe }?.second ?: "Goal")
            // The weighted spacer pushes any status chip to the row's right end.
            Spacer(Modifier.weight(1f))
            // Status is one string, so at most one of these two chips shows; "active" shows
            // neither.
            if (goal.status == "done") InfoChip("Completed", colors.positive, true)
            if (goal.status == "archived") InfoChip("Archived")
        }
        Spacer(Modifier.size(6.dp))
        Text(
            goal.name,
            color = colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.size(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ProgressLine(progress.pct, hexColor(goal.color)) }
            Spacer(Modifier.width(8.dp))
            // pct is shown as a fraction of 100, e.g. 0.456 becomes 45.6 and rounds to 46%.
            Text("${(progress.pct * 100).roundToInt()}%", color = colors.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(sourceLabel(store, goal, progress), color = colors.muted, fontSize = 9.5.sp, modifier = Modifier.weight(1f))
            val due = deadlineLabel(store, goal)
            // The second value of the deadline pair switches the text from the faint color to the
            // negative color.
            Text(due.first, color = if (due.second) colors.negative else colors.faint, fontSize = 9.5.sp)
        }
    }
    // This row is a sibling of the clickable column, so tapping a button does not toggle
    // selection.
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { openDialogForGoal(goal, dialogId, dialogOpen) }) { Text("Edit", color = colors.accent) }
        // Only "active" goals offer Done and Archive; "done", "archived" or any other status gets
        // Reopen instead.
        if (goal.status == "active") {
            TextButton(
                onClick = {
                    markGoalDone(store, goal, notify)
                },
            ) {
                Text("Done", color = colors.positive)
            }
            TextButton(onClick = { archiveGoal(store, goal) }) { Text("Archive", color = colors.muted) }
        } else {
            TextButton(onClick = { reactivateGoal(store, goal) }) { Text("Reopen", color = colors.accent) }
        }
        // The spacer pushes Delete to the far right, away from the other actions.
        Spacer(Modifier.weight(1f))
        // Delete only records the goal id in deleteConfirm and does not touch the store.
        TextButton(onClick = { requestDelete(goal, deleteConfirm) }) { Text("Delete", color = colors.negative) }
    }
}

private fun toggleGoalSelection(isSelected: Boolean, goal: Goal, selected: MutableState<String?>) {
    // Selection holds a single id: tapping the selected card clears it, and tapping another card
    // replaces it.
    selected.value = if (isSelected) null else goal.id
}

/**
 * Both holders are set so that whatever observes dialogOpen finds dialogId already naming this
 * goal.
 */
private fun openDialogForGoal(goal: Goal, dialogId: MutableState<String?>, dialogOpen: MutableState<Boolean>) {
    dialogId.value = goal.id
    dialogOpen.value = true
}

/**
 * The status is written through the store first, then the "Completed" message is passed to notify.
 */
private fun markGoalDone(store: AgendaStore, goal: Goal, notify: (String) -> Unit) {
    store.updateGoal(goal.id) { status = "done" }
    notify("Completed")
}

private fun archiveGoal(store: AgendaStore, goal: Goal) = store.updateGoal(goal.id) { status = "archived" }

private fun reactivateGoal(store: AgendaStore, goal: Goal) = store.updateGoal(goal.id) { status = "active" }

private fun requestDelete(goal: Goal, deleteConfirm: MutableState<String?>) {
    deleteConfirm.value = goal.id
}
