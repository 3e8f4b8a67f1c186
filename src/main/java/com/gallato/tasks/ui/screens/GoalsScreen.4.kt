package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.GOAL_AREAS
import com.gallato.tasks.data.GOAL_TIMEFRAMES
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.ui.ColorSwatches
import com.gallato.tasks.ui.DateField
import com.gallato.tasks.ui.DropdownField
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.TextInput

// Dialog for creating or editing a goal; a null goalId starts a new goal.
@Composable
private fun GoalDialog(
    store: AgendaStore,
    goalId: String?,
    notify: (String) -> Unit,
    onDone: (String?) -> Unit,
) {
    val c = LocalAgendaColors.current
    // An id with no stored goal leaves existing null, so the dialog acts as "New goal" and saving
    // creates a fresh id.
    val existing = goalId?.let { store.goal(it) }
    // Keyed on goalId, so switching goals resets every field, while edits survive recomposition;
    // store changes made while the dialog is open do not refresh these fields.
    val name = remember(goalId) { mutableStateOf(existing?.name ?: "") }
    val area = remember(goalId) { mutableStateOf(existing?.area ?: GOAL_AREAS.first()) }
    val timeframe = remember(goalId) { mutableStateOf(existing?.timeframe ?: "month") }
    val deadline = remember(goalId) { mutableStateOf(existing?.deadline) }
    // A target of zero or less shows as empty so the placeholder appears; saving it empty stores
    // 0.0 again.
    val target = remember(goalId) { mutableStateOf(existing?.target?.takeIf { it > 0 }?.toString() ?: "") }
    val unit = remember(goalId) { mutableStateOf(existing?.unit ?: "") }
    // Current is always shown as number text, so a new goal starts at "0.0" rather than empty.
    val current = remember(goalId) { mutableStateOf((existing?.current ?: 0.0).toString()) }
    val projectId = remember(goalId) { mutableStateOf(existing?.projectId ?: "") }
    val color = remember(goalId) {
        // Each new goal takes the next palette colour by goal count: with 5 goals and a 4-colour
        // palette it gets index 1, so colours cycle.
        mutableStateOf(existing?.color ?: PROJECT_COLORS[store.state.goals.size % PROJECT_COLORS.size])
    }
    val notes = remember(goalId) { mutableStateOf(existing?.notes ?: "") }

    // Save ignores a blank name. Number fields accept a comma decimal ("2,5" becomes 2.5), and
    // text that does not parse saves as 0.0. Milestone links, task links and createdAt carry over
    // from the existing goal.
    AlertDialog(
        onDismissRequest = { onDone(existing?.id) },
        confirmButton = {
            TextButton(onClick = {
                if (name.value.isBlank()) return@TextButton
                val saved = Goal(
                    id = existing?.id ?: newId("goal"),
                    name = name.value,
                    area = area.value,
                    timeframe = timeframe.value,
                    deadline = deadline.value,
                    target = target.value.replace(",", ".").toDoubleOrNull() ?: 0.0,
                    unit = unit.value.trim(),
                    current = current.value.replace(",", ".").toDoubleOrNull() ?: 0.0,
                    milestoneIds = existing?.milestoneIds ?: emptyList(),
                    taskIds = existing?.taskIds ?: emptyList(),
                    projectId = projectId.value,
                    color = color.value,
                    notes = notes.value,
                    createdAt = existing?.createdAt ?: localDateText(),
                )
                store.upsertGoal(saved)
                notify("Saved goal")
                onDone(saved.id)
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { onDone(existing?.id) }) { Text("Cancel", color = c.muted) } },
        title = {
            Text(
                if (existing != null) "Edit goal" else "New goal",
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                TextInput(value = name.value, onValueChange = { name.value = it }, placeholder = "Goal")
                DropdownField(
                    label = "Life area",
                    value = area.value,
                    options = GOAL_AREAS.map { it to it },
                    onChange = { area.value = it },
                )
                DropdownField(
                    label = "Timeframe",
                    value = timeframe.value,
                    options = GOAL_TIMEFRAMES,
                    onChange = { timeframe.value = it },
                )
                DateField(
                    label = "Deadline",
                    value = deadline.value,
                    onChange = { deadline.value = it },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        TextInput(value = target.value, onValueChange = { target.value = it }, placeholder = "Target")
                    }
                    Box(Modifier.weight(1f)) {
                        TextInput(value = unit.value, onValueChange = { unit.value = it }, placeholder = "Unit")
                    }
                    Box(Modifier.weight(1f)) {
                        TextInput(value = current.value, onValueChange = { current.value = it }, placeholder = "Current")
                    }
                }
                // The empty key stands for "No project" and matches the empty projectId default.
                val projectOptions = listOf("" to "No project") +
                    store.state.projects.map { it.id to it.name }
                DropdownField(
                    label = "Project",
                    value = projectId.value,
                    options = projectOptions,
                    onChange = { projectId.value = it },
                )
                Text("Colour", color = c.muted, fontSize = 10.sp)
                ColorSwatches(color = color.value, onChange = { color.value = it })
                TextInput(
                    value = notes.value,
                    onValueChange = { notes.value = it },
                    placeholder = "Why this matters",
                    singleLine = false,
                )
                Text(
                    "Progress comes from the target, then milestones, then linked tasks, then the project.",
                    color = c.faint,
                    fontSize = 9.sp,
                )
            }
        },
        containerColor = c.panel,
    )
}
