package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.GOAL_TIMEFRAMES
import com.gallato.tasks.data.Milestone
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScoreRing
import com.gallato.tasks.ui.hexColor
import com.gallato.tasks.ui.InfoChip
import com.gallato.tasks.ui.TextInput
import com.gallato.tasks.ui.TaskRow
import kotlin.math.roundToInt

// ── Goal detail ──────────────────────────────────────────────────

@Composable
private fun GoalDetail(
    store: AgendaStore, goal: Goal, notify: (String) -> Unit, onOpenTask: (String) -> Unit, onNewTask: () -> Unit, onEdit: () -> Unit, onClose: () -> Unit
) {
    val c = LocalAgendaColors.current
    val p = store.goalProgress(goal)
    val tasks = store.goalTasks(goal.id)
    // Keyed on goal.id, so a half-typed milestone is dropped when a different goal is shown.
    var milestone by remember(goal.id) { mutableStateOf("") }
    // Seeded from goal.current once per goal id. A later change to current from elsewhere does not
    // refresh this field until another goal is shown.
    var currentValue by remember(goal.id) { mutableStateOf(goal.current.toString()) }
    // Null parts are skipped before joining with " · ". A timeframe with no entry in
    // GOAL_TIMEFRAMES leaves no label.
    Panel(title = "${goal.name}", sub = listOfNotNull(goal.area, GOAL_TIMEFRAMES.firstOrNull { it.first == goal.timeframe }?.second, deadlineLabel(store, goal).first).joinToString(" · "), icon = Icons.Filled.TrackChanges, actions = { IconButton(onEdit) { Icon(Icons.Filled.Edit, null, tint = c.tertiary) }; IconButton(onClose) { Icon(Icons.Filled.Close, null, tint = c.muted) } }) {
        // Hero progress
        Row(verticalAlignment = Alignment.CenterVertically) {
            // pct is a fraction, so 0.456 shows as "46%".
            ScoreRing(p.pct, "${(p.pct * 100).roundToInt()}%", 76.dp, 6.dp, hexColor(goal.color))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(sourceLabel(store, goal, p), color = c.text, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                store.project(goal.projectId)?.let { pj -> InfoChip(pj.name, hexColor(pj.color)) }
                Text(goal.notes.ifBlank { "No notes on this goal yet." }, color = c.muted, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // The numeric progress editor shows only for a positive target; a target of zero or less
        // hides it.
        if (goal.target > 0) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
                Box(Modifier.weight(1f)) { TextInput(currentValue, { currentValue = it }, "Current value", number = true) }
                // toInt truncates the target, so 12.7 is shown as "of 12".
                Text("of ${goal.target.toInt()} ${goal.unit}", color = c.muted, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 6.dp))
                // Text that does not parse as a number, including an empty field, saves nothing
                // and shows no message. Only current is replaced; the rest of the goal is copied
                // as is.
                TextButton({ currentValue.toDoubleOrNull()?.let { store.updateGoal(goal.copy(current = it)); notify("Progress saved.") } }) { Text("Save", color = c.primary, fontWeight = FontWeight.Bold, fontSize = 10.5.sp) }
            }
        }

        // Milestones
        Text("MILESTONES", color = c.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 5.dp))
        goal.milestones.forEach { m ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Flips done only on the milestone whose id matches and keeps the others in their
                // order. Any milestones sharing that id would all flip together.
                Box(Modifier.size(19.dp).clip(CircleShape).background(if (m.done) c.positive else c.track).clickable { store.updateGoal(goal.copy(milestones = goal.milestones.map { x -> if (x.id == m.id) x.copy(done = !x.done) else x })) }, contentAlignment = Alignment.Center) {
                    if (m.done) Icon(Icons.Filled.Check, null, tint = c.bg, modifier = Modifier.size(11.dp))
                }
                Spacer(Modifier.width(7.dp))
                Text(m.title, color = if (m.done) c.muted else c.text, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                // Drops every milestone with this id, not just the first.
                IconButton({ store.updateGoal(goal.copy(milestones = goal.milestones.filter { x -> x.id != m.id })) }, Modifier.size(26.dp)) { Icon(Icons.Filled.Delete, null, tint = c.muted, modifier = Modifier.size(12.dp)) }
            }
        }
        if (goal.milestones.isEmpty()) Text("No milestones. Tickable steps make a big goal feel doable.", color = c.faint, fontSize = 10.sp)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 5.dp)) {
            Box(Modifier.weight(1f)) { TextInput(milestone, { milestone = it }, "Add a milestone") }
            Spacer(Modifier.width(6.dp))
            TextButton({
                // Blank or whitespace-only input is ignored. The title is trimmed, and the field
                // clears only after a milestone was actually added.
                if (milestone.isNotBlank()) {
                    store.updateGoal(goal.copy(milestones = goal.milestones + Milestone(id = store.uid(), title = milestone.trim())))
                    milestone = ""
                }
            }) { Text("Add", color = c.primary, fontWeight = FontWeight.Bold, fontSize = 10.5.sp) }
        }

        // Linked tasks
        Text("TASKS THAT MOVE THIS GOAL", color = c.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 5.dp))
        if (tasks.isEmpty()) Text("No tasks linked yet.", color = c.faint, fontSize = 10.sp)
        else Column(verticalArrangement = Arrangement.spacedBy(5.dp)) { tasks.forEach { t -> TaskRow(t, store, { onOpenTask(t.id) }) } }
        TextButton(onNewTask) { Text("+ New task", color = c.primary, fontWeight = FontWeight.Bold, fontSize = 10.5.sp) }
    }
}
