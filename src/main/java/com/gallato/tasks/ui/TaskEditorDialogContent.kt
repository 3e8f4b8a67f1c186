/*
 * Draws the task editor's full-screen form in Compose, both for creating a task (existing is null)
 * and for editing one. Every editable value lives in a MutableState or SnapshotStateList handed in
 * by the caller, so this class only reads and writes those objects and redraws when they change.
 * Nothing reaches the store until the accent Create/Save surface is tapped. That tap builds a Task
 * copy, writes it through AgendaStore, closes via onClose and, for a new task only, calls
 * onCreated. Close and Cancel pass the same five values to CancelEditAction, whose arguments match
 * the cancel function at the end.
 */
package com.gallato.tasks.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Attachment
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.RepeatRule
import com.gallato.tasks.data.Subtask
import com.gallato.tasks.data.Task

/**
 * Holds no state of its own. Each edited field is a state object passed in, so whoever builds this
 * instance owns the values and sees every edit at once. initialAttachmentIds records which
 * attachments were present before the edit, and that set decides which files may be deleted and
 * which must be kept.
 */
internal class TaskEditorDialogContent(
    private val colors: AgendaColors,
    private val existing: Task?,
    private val attachments: SnapshotStateList<Attachment>,
    private val onClose: () -> Unit,
    private val initialAttachmentIds: Set<String>,
    private val store: AgendaStore,
    private val title: MutableState<String>,
    private val notes: MutableState<String>,
    private val status: MutableState<String>,
    private val priority: MutableState<String>,
    private val goalId: MutableState<String?>,
    private val notBefore: MutableState<String?>,
    private val energy: MutableState<String>,
    private val repeatKind: MutableState<String>,
    private val repeatDay: MutableState<Int>,
    private val tagsText: MutableState<String>,
    private val subtasks: SnapshotStateList<Subtask>,
    private val projectId: MutableState<String?>,
    private val due: MutableState<String>,
    private val dueTime: MutableState<String>,
    private val blockTime: MutableState<String?>,
    private val estimate: MutableState<String>,
    private val locked: MutableState<Boolean>,
    private val mit: MutableState<Boolean>,
    private val newSubtask: MutableState<String>,
    private val showBlockers: MutableState<Boolean>,
    private val blocked: SnapshotStateList<String>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val confirmDelete: MutableState<Boolean>,
    private val onCreated: (Task) -> Unit
) {
    /**
     * Being an operator invoke, an instance is drawn by calling it like a composable function,
     * e.g. content() inside the dialog.
     */
    @Composable operator fun invoke() {
        // Header and footer take their natural height while the body gets weight(1f) and scrolls,
        // so the action buttons stay on screen however long the form grows.
        Column(Modifier.fillMaxSize()) {
            // ── header ────────────────────────────────────────────────────
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 6.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (existing != null) "Edit task" else "New task",
                        color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    // For an existing task, createdAt is read as epoch milliseconds and shown as a
                    // formatted day; a new task gets a fixed hint instead.
                    Text(
                        if (existing != null) "Created ${Dates.fmtDay(Dates.dateFromMillis(existing.createdAt))}"
                        else "Planned automatically from its estimate",
                        color = colors.muted, fontSize = 10.5.sp
                    )
                }
                // Closing discards attachments added during this edit
                IconButton(
                    onClick = CancelEditAction(existing, attachments, onClose, initialAttachmentIds, store),
                    content = { CloseIconContent(colors)() }
                )
            }
            Divider(color = colors.border)

            // ── body ──────────────────────────────────────────────────────
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                TextInput(title.value, TitleListener(title), "Task")
                TextInput(notes.value, NotesListener(notes), "Notes", false)

                SectionTitle("Status")
                ChipsRow(listOf("todo" to "To do", "doing" to "In progress", "done" to "Done"), status.value) { status.value = it }

                SectionTitle("Priority" + if (existing == null) " (required)" else "")
                // A new task is offered no None chip, and the submit handler returns early while
                // priority is empty, so an empty priority blocks creation; an existing task may
                // also pick none.
                ChipsRow(
                    if (existing == null) listOf("low" to "Low", "med" to "Medium", "high" to "High")
                    else listOf("none" to "None", "low" to "Low", "med" to "Medium", "high" to "High"),
                    priority.value
                ) { priority.value = it }
                if (existing == null) {
                    Text("You will compare it with every open task after creating it.",
                        color = colors.muted, fontSize = 10.sp)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The empty key stands for no project: a null projectId is shown as that entry
                    // through orEmpty, and on save ifEmpty turns it back into null.
                    DropdownField("Project", projectId.value.orEmpty(),
                        listOf("" to "No project") + store.state.projects.map { it.id to it.name },
                        { projectId.value = it }, Modifier.weight(1f))
                }
                // Archived goals are left out of the choices; the empty key maps to null on save,
                // the same way as the project.
                DropdownField("Goal", goalId.value.orEmpty(),
                    listOf("" to "No goal") + store.state.goals.filter { it.status != "archived" }.map { it.id to it.name },
                    { goalId.value = it })

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    DateField("Due date", due.value, { due.value = it }, modifier = Modifier.weight(1f))
                    TimeField("Deadline time", dueTime.value, { dueTime.value = it }, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TimeField("Block time", blockTime.value.orEmpty(), BlockTimeListener(blockTime), Modifier.weight(1f))
                    Box(Modifier.weight(1f)) {
                        TextInput(estimate.value, EstimateListener(estimate), "Estimate (min)", keyboardNumber = true)
                    }
                }

                if (existing != null) {
                    val spent = existing.spent
                    // A non-numeric or negative estimate counts as 0 minutes: "abc" or "-5" gives
                    // 0, "45" gives 45. This is the same parse used for the saved estimate, so the
                    // comparison follows the field while the user types.
                    val planned = estimate.value.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    TimeComparison(spent, planned, Modifier, true)
                }

                DateField("Not before", notBefore.value, NotBeforeListener(notBefore))

                SectionTitle("Energy")
                // The empty key means any energy; unlike project and goal, it is saved as an empty
                // string rather than null.
                ChipsRow(listOf("" to "Any energy", "deep" to "Deep work", "light" to "Light work"), energy.value, EnergyListener(energy))

                SectionTitle("Repeat")
                // An empty kind means no repeat, and the submit handler turns it into a null rule.
                DropdownField("Repeats", repeatKind.value, listOf(
                    "" to "Does not repeat", "daily" to "Every day", "weekdays" to "Every weekday",
                    "weekly" to "Every week", "monthly" to "Every month"
                ), RepeatKindListener(repeatKind))
                // The day picker appears only for weekly, yet any newly built rule stores
                // repeatDay as its single day, whatever the kind.
                if (repeatKind.value == "weekly") {
                    // Weekday keys are list indexes turned into strings, so repeatDay holds an
                    // index into Dates.DOW, e.g. 0 for its first entry.
                    DropdownField("Day", repeatDay.value.toString(),
                        Dates.DOW.mapIndexed { i, d -> i.toString() to d }, RepeatDayListener(repeatDay))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Pin this time block", color = colors.text, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text("The planner will not move it", color = colors.muted, fontSize = 10.sp)
                    }
                    Switch(checked = locked.value, onCheckedChange = LockedListener(locked))
                }
                // The top-3 switch shows only when the due date equals store.today() or the task
                // is already pinned, so a pin can still be removed after the due date moves away
                // from today.
                if (due.value == store.today() || mit.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Pin to today's top 3", color = colors.text, fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text("Make it one of the three that count", color = colors.muted, fontSize = 10.sp)
                        }
                        Switch(checked = mit.value, onCheckedChange = MitListener(mit))
                    }
                }

                SectionTitle("Tags")
                TextInput(tagsText.value, TagsTextListener(tagsText), "Tags, comma separated")
                // Up to 14 known tags are offered as pills in a sideways-scrolling row; the row is
                // skipped when the store has no tags.
                if (store.allTags().isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        store.allTags().take(14).forEach { tag ->
                            // Appends the tag to the comma separated list unless it is already there
                            Pill("#$tag", onClick = AddTagAction(tag, tagsText))
                        }
                    }
                }

                SectionTitle("Subtasks")
                // Steps are drawn in list order. The toggle and remove actions get both the list
                // and the item, and because subtasks is a snapshot list, changing it redraws this
                // section.
                subtasks.forEach { sub ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A done step shows a check on a positive-coloured circle; an open one
                        // shows an 18 dp track-coloured disc inside the 20 dp tap area.
                        Box(
                            Modifier.size(20.dp).clip(CircleShape)
                                .background(if (sub.done) colors.positive else Color.Transparent)
                                .clickable(onClick = ToggleSubtaskAction(subtasks, sub)),
                            contentAlignment = Alignment.Center
                        ) {
                            if (sub.done) {
                                Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = colors.bg)
                            } else {
                                Box(Modifier.size(18.dp).clip(CircleShape).background(colors.track))
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(sub.title, Modifier.weight(1f), color = if (sub.done) colors.muted else colors.text, fontSize = 12.sp)
                        IconButton(onClick = RemoveSubtaskAction(subtasks, sub), modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Close, null, tint = colors.muted)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        TextInput(newSubtask.value, { newSubtask.value = it }, "Add a step")
                    }
                    Spacer(Modifier.width(6.dp))
                    // Blank input is ignored. Otherwise the text is added, untrimmed, as a new
                    // Subtask and the field is cleared, so one tap adds one step.
                    OutlinedButton(onClick = {
                        if (newSubtask.value.isNotBlank()) {
                            subtasks.add(Subtask(title = newSubtask.value))
                            newSubtask.value = ""
                        }
                    }, shape = RoundedCornerShape(8.dp)) { Text("Add") }
                }

                SectionTitle("Blocked by")
                Box(contentAlignment = Alignment.TopStart) {
                    // This only sets showBlockers and leaves blocked unchanged here; the label
                    // counts its entries, e.g. "2 selected".
                    OutlinedButton(onClick = { showBlockers.value = true }, shape = RoundedCornerShape(8.dp)) {
                        Text(if (blocked.isEmpty()) "Choose" else "${blocked.size} selected")
                    }
                }

                SectionTitle("Attachments")
                attachments.forEach { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Long names are cut to one line with an ellipsis, so the two buttons keep
                        // their place.
                        Text(a.name, Modifier.weight(1f), color = colors.text, fontSize = 11.5.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Opening goes through the store; this row shows nothing beyond the name.
                        IconButton(onClick = { store.openAttachment(a) }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Info, null, tint = colors.muted)
                        }
                        // For an attachment already on the task, only the list entry is removed
                        // and its file stays. cancel also skips it, because it deletes only files
                        // whose ids are not in initialAttachmentIds.
                        IconButton(onClick = {
                            // Files added during this edit are deleted right away
                            if (a.id !in initialAttachmentIds) store.deleteAttachmentFile(a)
                            attachments.remove(a)
                        }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Close, null, tint = colors.muted)
                        }
                    }
                }
                OutlinedButton(onClick = { filePicker.launch(arrayOf("*/*")) }, shape = RoundedCornerShape(8.dp)) { Text("Attach file") }
                Spacer(Modifier.height(4.dp))
            }

            // ── footer ────────────────────────────────────────────────────
            Divider(color = colors.border)
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (existing != null) {
                    // Delete only sets confirmDelete; nothing is removed from the store here.
                    TextButton(onClick = { confirmDelete.value = true }) { Text("Delete", color = colors.muted) }
                }
                Spacer(Modifier.weight(1f))
                // Gets the same five values as the header close button, so both ways out act
                // alike.
                TextButton(onClick = CancelEditAction(existing, attachments, onClose, initialAttachmentIds, store)) {
                    Text("Cancel", color = colors.muted)
                }
                Spacer(Modifier.width(4.dp))
                // The whole accent surface is the Create/Save button; it has no disabled look, and
                // an early return is the only guard.
                Surface(
                    modifier = Modifier.clickable {
                        // A new task needs a priority before it can be created
                        if (existing == null && priority.value.isEmpty()) return@clickable
                        // Starting from existing keeps the fields not set here, such as id,
                        // createdAt and spent; a new task starts from Task() defaults. The title
                        // is trimmed, notes are kept as typed, and an empty due date becomes null.
                        // Repeat example: a weekly rule with days [1, 3] and repeatDay 1 is kept
                        // as is, but repeatDay 4 replaces it with days [4]. Tags example: "a, b,,c
                        // " becomes [a, b, c], and duplicates are kept.
                        val task = (existing ?: Task()).copy(
                            title = title.value.trim(),
                            notes = notes.value,
                            status = status.value,
                            priority = priority.value,
                            projectId = projectId.value?.ifEmpty { null },
                            goalId = goalId.value?.ifEmpty { null },
                            due = due.value.ifEmpty { null },
                            dueTime = dueTime.value,
                            time = blockTime.value,
                            estimate = estimate.value.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                            locked = locked.value,
                            mit = mit.value,
                            energy = energy.value,
                            notBefore = notBefore.value,
                            // An unchanged kind keeps the task's own rule (an "every n" rule or several
                            // weekdays); otherwise the rule is built from the two fields.
                            repeat = repeatKind.value.ifEmpty { null }?.let { k ->
                                existing?.repeat?.takeIf { it.kind == k && (k != "weekly" || it.days.firstOrNull() == repeatDay.value) }
                                    ?: RepeatRule(k, days = mutableListOf(repeatDay.value))
                            },
                            tags = tagsText.value.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList(),
                            subtasks = subtasks.toMutableList(),
                            attachments = attachments.toMutableList(),
                            blockedBy = blocked.toMutableList()
                        )
                        // Attachments added during this edit are kept on both branches, since only
                        // Close, Cancel and the per-row remove delete them. onCreated runs only
                        // for a new task, after onClose, and receives the task built above.
                        // Read before saving: existing is the store's own object, which the save
                        // updates.
                        val pinChanged = mit.value != (existing?.mit ?: false)
                        // Example for pinChanged: a new task with the switch on compares true with
                        // false, so setMit(task.id, true) runs after addTask; an existing pinned
                        // task left pinned makes no call.
                        if (existing == null) {
                            store.addTask(task)
                            onClose()
                            onCreated(task)
                        } else {
                            store.saveTask(task)
                            onClose()
                        }
                        // Today's top 3 reads the store's list, so pinning goes through setMit
                        // rather than the task's flag alone.
                        if (pinChanged) store.setMit(task.id, mit.value)
                    },
                    shape = RoundedCornerShape(9.dp),
                    color = colors.accent
                ) { Text(if (existing != null) "Save" else "Create", Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
            }
        }
    }
}

// Closing without saving discards the files of attachments added during this edit; attachments
// that were on the task before are never deleted here.
internal fun cancel(
    existing: Task?,
    attachments: SnapshotStateList<Attachment>,
    onClose: () -> Unit,
    initialAttachmentIds: Set<String>,
    store: AgendaStore,
) {
    // Only the files are deleted and the list itself is not changed. With initial ids {a} and
    // attachments a and b, only b's file is removed.
    attachments.filter { it.id !in initialAttachmentIds }.forEach { store.deleteAttachmentFile(it) }
    // onClose runs after all deletions, so every file call has been made before the editor closes.
    onClose()
}
