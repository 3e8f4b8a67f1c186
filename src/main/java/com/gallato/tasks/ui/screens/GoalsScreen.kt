/*
 * Renders the goals screen: a summary line and stat tiles computed from the store's goals, a chip
 * row that filters the list by timeframe or archive, one card per shown goal, a detail panel for
 * the selected goal, and the create/edit and delete dialogs. GoalsScreen holds the screen state
 * (filter key, selected id, dialog flag and id, pending delete id) and passes the state objects to
 * each card and callbacks to the detail panel and dialog. All reads and writes go through
 * AgendaStore. sourceLabel and deadlineLabel turn a goal's progress source and deadline into the
 * short texts the detail panel shows.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.GOAL_AREAS
import com.gallato.tasks.data.GOAL_TIMEFRAMES
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.GoalProgress
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.data.newId
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.ColorSwatches
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.DateField
import com.gallato.tasks.ui.DropdownField
import com.gallato.tasks.ui.IBMPlexMono
import com.gallato.tasks.ui.InfoChip
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScoreRing
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.StatTile
import com.gallato.tasks.ui.TaskRow
import com.gallato.tasks.ui.TextInput
import com.gallato.tasks.ui.hexColor
import kotlin.math.roundToInt
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color

// Goals overview: summary, stat tiles, timeframe chips, one panel per goal,
// the detail view of the selected goal and the edit / delete dialogs.
@Composable
fun GoalsScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onNewTask: (String) -> Unit,
) {
    val c = LocalAgendaColors.current
    store.version   // read so the screen recomposes when the store changes

    // The key must match a branch of the shown filter below. The chip list built further down
    // supplies "all", each GOAL_TIMEFRAMES key and "archived".
    var frame by remember { mutableStateOf("all") }       // "all", "archived" or a timeframe key
    // The states are held as objects too, for GoalCardContent, which sets them.
    val selectedState = remember { mutableStateOf<String?>(null) }
    var selected by selectedState
    val dialogOpenState = remember { mutableStateOf(false) }
    var dialogOpen by dialogOpenState
    val dialogIdState = remember { mutableStateOf<String?>(null) }
    var dialogId by dialogIdState
    val deleteConfirmState = remember { mutableStateOf<String?>(null) }
    var deleteConfirm by deleteConfirmState

    // Each figure below is recomputed from the store's list on every recomposition, so none of
    // them is cached between store changes.
    val all = store.state.goals
    val active = all.filter { it.status == "active" }
    val completed = all.filter { it.status == "done" }
    // The mean of pct over active goals only; done and archived goals do not count. With no active
    // goals it is 0 and the screen shows "0%". For example, 0.5 and 0.8 give 0.65, shown as "65%".
    val avgPct = if (active.isEmpty()) 0f
    else active.map { store.goalProgress(it).pct }.average().toFloat()
    // A goal is at risk when its deadline is at most 7 days away, or already past (a negative
    // count also passes the <= 7 test), and its progress is under 70%. A deadline 5 days out at
    // pct 0.5 counts. The same deadline at 0.8, or no deadline at all, does not.
    val atRisk = active.count { g ->
        val rem = g.deadline?.let { date -> Dates.diffDays(store.today(), date) }
        rem != null && rem <= 7 && store.goalProgress(g).pct < 0.7f
    }

    // "archived" shows only archived goals. "all" shows every other status, done goals included. A
    // timeframe key shows the non-archived goals with that timeframe, so archived goals appear
    // only under their own chip.
    val shown = when (frame) {
        "archived" -> all.filter { it.status == "archived" }
        "all" -> all.filter { it.status != "archived" }
        else -> all.filter { it.status != "archived" && it.timeframe == frame }
    }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The same rounded average feeds the "Average" tile, so the two numbers always
                // agree.
                Text("${active.size} active · ${(avgPct * 100).roundToInt()}% average progress",
                    color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("${completed.size} completed", color = c.muted, fontSize = 10.5.sp)
            }
            // Clearing dialogId first makes the dialog open in create mode, even if an edit was
            // the last thing opened.
            Surface(Modifier.clickable { dialogId = null; dialogOpen = true }, shape = RoundedCornerShape(9.dp), color = c.accent) {
                Text("+ NEW GOAL", modifier = Modifier.padding(14.dp), color = LocalAgendaColors.current.accentOn,
                    fontSize = 11.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, letterSpacing = 0.6.sp)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Only the first tile passes true for its fourth argument. The others use StatTile's
            // default.
            StatTile("Active", active.size.toString(), null, true, Modifier.weight(1f))
            StatTile("Average", "${(avgPct * 100).roundToInt()}%", null, modifier = Modifier.weight(1f))
            StatTile("Completed", completed.size.toString(), null, modifier = Modifier.weight(1f))
            StatTile("At risk", atRisk.toString(), null, modifier = Modifier.weight(1f))
        }

        // "all" comes first and "archived" last, with the configured timeframes in between. Each
        // pair is a filter key and its chip label.
        val frames = listOf("all" to "All") +
            GOAL_TIMEFRAMES.map { it.first to it.second } +
            listOf("archived" to "Archived")
        ChipsRow(frames, frame, onSelect = { frame = it })

        // The empty text depends on the chip. Only "archived" gets its own message, and every
        // other filter offers a shortcut to create a goal.
        if (shown.isEmpty()) Panel {
            Text(if (frame == "archived") "No archived goals." else "No goals here. Create one and tag tasks to it.",
                color = LocalAgendaColors.current.muted, fontSize = 12.sp,
                fontFamily = IBMPlexMono, modifier = Modifier.padding(vertical = 18.dp))
            TextButton(onClick = { dialogId = null; dialogOpen = true }) { Text("New goal", color = c.accent) }
        }

        shown.forEach { g ->
            Panel {
                // The first argument tells the card whether it is the selected one. The state
                // objects, not their values, are passed so that the card can change selection,
                // open the dialog or ask for a delete.
                GoalCardContent(selected == g.id, g, selectedState, c, store.goalProgress(g), store,
                    dialogIdState, dialogOpenState, notify, deleteConfirmState)
            }
        }

        // The detail panel for the selected goal sits below the list. If the id no longer
        // resolves, for instance after a delete, store.goal gives null and nothing is drawn.
        selected?.let { id ->
            val g = store.goal(id)
            if (g != null) {
                // Editing from the detail panel sets dialogId to this goal, so the dialog opens
                // prefilled. "+ New task" forwards this goal's id to onNewTask.
                GoalDetail(store, g, notify, onOpenTask, { onNewTask(g.id) },
                    { dialogId = g.id; dialogOpen = true },
                    { selected = null })
            }
        }
    }

    // The dialog is drawn outside ScreenScroll, so it does not scroll with the list.
    if (dialogOpen) {
        // onDone closes the dialog and clears its id. A returned id becomes the selection, so a
        // newly saved goal opens in the detail panel. Cancelling an edit reselects that goal, and
        // cancelling a new goal passes null, which leaves the selection unchanged.
        GoalDialog(store, dialogId, notify,
            onDone = { savedId -> dialogOpen = false; dialogId = null; if (savedId != null) selected = savedId })
    }

    deleteConfirm?.let { id ->
        val g = store.goal(id) ?: return@let
        // The user's confirm-delete setting is passed as ask. On confirm, the selection is cleared
        // first when it points at the goal being deleted.
        ConfirmDialog("Delete goal?", "“${g.name}” will be removed. Its tasks stay, but lose the goal link.",
            ask = store.state.settings.confirmDelete,
            onConfirm = { if (selected == id) selected = null; store.deleteGoal(id); notify("Goal deleted") },
            onDismiss = { deleteConfirm = null })
    }
}

/**
 * Maps the source named by GoalProgress to its caption. For "value", current and target are cut to
 * whole numbers, so 12.7 of 30 km reads "12 / 30 km", and trim drops the trailing space when the
 * unit is empty. Any source not listed reads "no steps yet".
 */
internal fun sourceLabel(store: AgendaStore, g: Goal, p: GoalProgress): String = when (p.source) {
    "milestones" -> { val d = g.milestones.count { it.done }; "$d / ${g.milestones.size} milestones" }
    "tasks" -> { val d = store.goalTasks(g.id).count { it.status == "done" }; "$d / ${store.goalTasks(g.id).size} linked tasks" }
    "value" -> "${g.current.toInt()} / ${g.target.toInt()} ${g.unit}".trim()
    "project" -> "from its project"
    else -> "no steps yet"
}

/** (label, isUrgent) */
internal fun deadlineLabel(store: AgendaStore, g: Goal): Pair<String, Boolean> {
    // A goal without a deadline is never urgent.
    val dl = g.deadline ?: return "No deadline" to false
    // For example, -3 gives "3d past deadline", 0 gives "Due today", 5 gives "5d left" and 12
    // gives "12d left". All but the last are urgent, because the cutoff is 7 days.
    val left = Dates.diffDays(store.today(), dl)
    return when {
        left < 0 -> "${-left}d past deadline" to true
        left == 0L -> "Due today" to true
        else -> "${left}d left" to (left <= 7)
    }
}

// ── Goal detail ──────────────────────────────────────────────────

@Composable
private fun GoalDetail(
    store: AgendaStore, goal: Goal, notify: (String) -> Unit, onOpenTask: (String) -> Unit, onNewTask: () -> Unit, onEdit: () -> Unit, onClose: () -> Unit
) {
    // The detail panel reads progress and linked tasks from the store on each recomposition. Every
    // edit inside it goes straight to the store rather than into local copies.
    val c = LocalAgendaColors.current
    val p = store.goalProgress(goal)
    val tasks = store.goalTasks(goal.id)
    // Both inputs are keyed on the goal id, so they reset when another goal is selected. Until
    // then, the value field keeps what was typed rather than following later store changes.
    var milestone by remember(goal.id) { mutableStateOf("") }
    var currentValue by remember(goal.id) { mutableStateOf(goal.current.toString()) }
    // listOfNotNull drops the timeframe part when the goal's key is not in GOAL_TIMEFRAMES. The
    // subtitle then joins what is left with " · ".
    Panel(title = "${goal.name}", subtitle = listOfNotNull(goal.area, GOAL_TIMEFRAMES.firstOrNull { it.first == goal.timeframe }?.second, deadlineLabel(store, goal).first).joinToString(" · "), icon = Icons.Filled.TrackChanges, action = { IconButton(onEdit) { Icon(Icons.Filled.Edit, null, tint = c.accent) }; IconButton(onClose) { Icon(Icons.Filled.Close, null, tint = c.muted) } }) {
        // Hero progress
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The ring and the caption use the same GoalProgress, so the percentage and the source
            // text always describe one computation.
            ScoreRing(p.pct, "${(p.pct * 100).roundToInt()}%", 76.dp, 6.dp, hexColor(goal.color))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(sourceLabel(store, goal, p), color = c.text, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                // The project chip appears only when store.project finds a project for the goal's
                // projectId.
                store.project(goal.projectId)?.let { pj -> InfoChip(pj.name, hexColor(pj.color)) }
                Text(goal.notes.ifBlank { "No notes on this goal yet." }, color = c.muted, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // The current-value editor appears only for goals with a positive target. The dialog
        // stores an empty or unreadable target as 0, which hides it.
        if (goal.target > 0) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
                Box(Modifier.weight(1f)) { TextInput(currentValue, { currentValue = it }, "Current value", keyboardNumber = true) }
                Text("of ${goal.target.toInt()} ${goal.unit}", color = c.muted, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 6.dp))
                TextButton({ currentValue.toDoubleOrNull()?.let { v -> store.updateGoal(goal.id) { current = v }; notify("Progress saved.") } }) { Text("Save", color = c.accent, fontWeight = FontWeight.Bold, fontSize = 10.5.sp) }
            }
        }

        // Milestones
        Text("MILESTONES", color = c.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 5.dp))
        goal.milestones.forEach { m ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the circle toggles the milestone in the store. Done milestones get the
                // positive colour and a check, and open ones show the track colour.
                Box(Modifier.size(19.dp).clip(CircleShape).background(if (m.done) c.positive else c.track).clickable { store.toggleMilestone(goal.id, m.id) }, contentAlignment = Alignment.Center) {
                    if (m.done) Icon(Icons.Filled.Check, null, tint = c.bg, modifier = Modifier.size(11.dp))
                }
                Spacer(Modifier.width(7.dp))
                Text(m.title, color = if (m.done) c.muted else c.text, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                // Deletes the milestone at once, with no confirmation.
                IconButton({ store.removeMilestone(goal.id, m.id) }, Modifier.size(26.dp)) { Icon(Icons.Filled.Delete, null, tint = c.muted, modifier = Modifier.size(12.dp)) }
            }
        }
        if (goal.milestones.isEmpty()) Text("No milestones. Tickable steps make a big goal feel doable.", color = c.faint, fontSize = 10.sp)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 5.dp)) {
            Box(Modifier.weight(1f)) { TextInput(milestone, { milestone = it }, "Add a milestone") }
            Spacer(Modifier.width(6.dp))
            TextButton({
                // Blank input is ignored. The field is cleared only after a milestone has been
                // added.
                if (milestone.isNotBlank()) {
                    store.addMilestone(goal.id, milestone)
                    milestone = ""
                }
            }) { Text("Add", color = c.accent, fontWeight = FontWeight.Bold, fontSize = 10.5.sp) }
        }

        // Linked tasks
        Text("TASKS THAT MOVE THIS GOAL", color = c.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 5.dp))
        // Each row opens its task through onOpenTask with that task's id.
        if (tasks.isEmpty()) Text("No tasks linked yet.", color = c.faint, fontSize = 10.sp)
        else Column(verticalArrangement = Arrangement.spacedBy(5.dp)) { tasks.forEach { t -> TaskRow(t, store, { onOpenTask(t.id) }) } }
        TextButton(onNewTask) { Text("+ New task", color = c.accent, fontWeight = FontWeight.Bold, fontSize = 10.5.sp) }
    }
}

// Dialog for creating or editing a goal; a null goalId starts a new goal.
@Composable
private fun GoalDialog(
    store: AgendaStore,
    goalId: String?,
    notify: (String) -> Unit,
    onDone: (String?) -> Unit,
) {
    // Every field's state is keyed on goalId, so switching between new and edit, or between goals,
    // starts again from that goal's stored values or the defaults.
    val c = LocalAgendaColors.current
    // A goalId that no longer resolves leaves existing null, so the dialog behaves as for a new
    // goal.
    val existing = goalId?.let { store.goal(it) }
    val name = remember(goalId) { mutableStateOf(existing?.name ?: "") }
    // A new goal starts in the first life area and the "month" timeframe.
    val area = remember(goalId) { mutableStateOf(existing?.area ?: GOAL_AREAS.first()) }
    val timeframe = remember(goalId) { mutableStateOf(existing?.timeframe ?: "month") }
    val deadline = remember(goalId) { mutableStateOf(existing?.deadline) }
    // A zero or negative target shows as an empty field rather than "0.0".
    val target = remember(goalId) { mutableStateOf(existing?.target?.takeIf { it > 0 }?.toString() ?: "") }
    val unit = remember(goalId) { mutableStateOf(existing?.unit ?: "") }
    // A new goal starts at "0.0", so the field is never empty at first.
    val current = remember(goalId) { mutableStateOf((existing?.current ?: 0.0).toString()) }
    // The empty key matches the "No project" option offered in projectOptions.
    val projectId = remember(goalId) { mutableStateOf(existing?.projectId ?: "") }
    val color = remember(goalId) {
        // New goals cycle through the palette by goal count. For example, with 8 colours and 10
        // goals, the next goal gets index 2.
        mutableStateOf(existing?.color ?: PROJECT_COLORS[store.state.goals.size % PROJECT_COLORS.size])
    }
    val notes = remember(goalId) { mutableStateOf(existing?.notes ?: "") }

    // Dismissing or cancelling returns the edited goal's id, or null for a new goal, so the caller
    // can restore the selection. Saving with a blank name does nothing and keeps the dialog open.
    // Target and current accept a comma as the decimal sign, and unreadable text becomes 0.0.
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
                    milestones = existing?.milestones ?: mutableListOf(),
                    // The "No project" option's empty key is stored as no project at all.
                    projectId = projectId.value.ifEmpty { null },
                    color = color.value,
                    notes = notes.value,
                    createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                )
                // An edit is written onto the stored goal, so what the dialog does not show
                // (milestones, status, completion and creation time) stays as it was.
                if (existing == null) store.addGoal(saved)
                else store.updateGoal(saved.id) {
                    // Only the fields the dialog edits are copied onto the stored goal.
                    this.name = saved.name; this.area = saved.area; this.timeframe = saved.timeframe
                    this.deadline = saved.deadline; this.target = saved.target; this.unit = saved.unit
                    this.current = saved.current; this.projectId = saved.projectId; this.color = saved.color
                    this.notes = saved.notes
                }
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
                // The name is the only required field. Save refuses a blank one.
                TextInput(value = name.value, onValueChange = { name.value = it }, placeholder = "Goal")
                DropdownField(
                    label = "Life area",
                    value = area.value,
                    options = GOAL_AREAS.map { it to it },
                    onChange = { area.value = it },
                )
                // GOAL_TIMEFRAMES already holds (key, label) pairs, so it serves as the options
                // list directly.
                DropdownField(
                    label = "Timeframe",
                    value = timeframe.value,
                    options = GOAL_TIMEFRAMES,
                    onChange = { timeframe.value = it },
                )
                DateField(
                    label = "Deadline",
                    value = deadline.value,
                    // Clearing gives "", kept as no deadline.
                    onChange = { deadline.value = it.ifEmpty { null } },
                )
                // All three inputs are free text and are parsed only on Save. Target and current
                // go through the comma-to-dot step there, and the unit is trimmed.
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
                // The list is rebuilt from the store's projects on each recomposition, with "No
                // project" always first.
                val projectOptions = listOf("" to "No project") +
                    store.state.projects.map { it.id to it.name }
                DropdownField(
                    label = "Project",
                    value = projectId.value,
                    options = projectOptions,
                    onChange = { projectId.value = it },
                )
                Text("Colour", color = c.muted, fontSize = 10.sp)
                // The chosen colour is stored on the goal. The detail ring uses it via hexColor.
                ColorSwatches(color = color.value, onChange = { color.value = it })
                TextInput(
                    value = notes.value,
                    onValueChange = { notes.value = it },
                    placeholder = "Why this matters",
                    singleLine = false,
                )
                // The text describes the order in which progress sources are tried. It is shown as
                // guidance only, and nothing in this dialog applies it.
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

// Delegate accessors used by the goal dialog.
// Each pair reads or writes one state value of the dialog's fields.

private var MutableState<String>.GoalDialogName: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogArea: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogTimeframe: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogDeadline: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogTarget: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogUnit: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogCurrent: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogProjectId: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogColor: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogNotes: String
    get() = value
    set(v) { value = v }
