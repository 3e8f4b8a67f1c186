/*
 * Edits one task, or creates one, as a full-screen dialog. It looks up the stored task once, seeds
 * a remembered state for each form field from that task or from defaults, and hands all of these
 * states to TaskEditorDialogContent, which draws and edits them. Two more dialogs sit beside it
 * and share the same state: a delete confirmation switched on by confirmDelete, and a "Blocked by"
 * picker switched on by showBlockers. The attachments list and initialAttachmentIds are passed to
 * both the cancel path and the delete path, so files added during this edit can be removed when
 * the edit is abandoned.
 */
package com.gallato.tasks.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task

/**
 * The task editor: taskId null creates a new task, prefilled with the given due date, project and
 * goal. Holds the form state TaskEditorDialogContent draws, the attachment picker, the delete
 * confirmation and the "Blocked by" picker.
 */
@Composable
fun TaskEditorDialog(
    store: AgendaStore,
    taskId: String?,
    initialDue: String?,
    initialProject: String?,
    initialGoal: String?,
    onClose: () -> Unit,
    onCreated: (Task) -> Unit = NoOpTaskListener,
) {
    val colors = LocalAgendaColors.current
    // Only this lookup is keyed on taskId. The field states below have no key, so each is seeded
    // once, on first composition.
    val existing = remember(taskId) { taskId?.let { store.task(it) } }
    // A new task starts from an empty title and no priority; Create is refused until one is picked.
    val title = remember { mutableStateOf(existing?.title ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val status = remember { mutableStateOf(existing?.status ?: "todo") }
    val priority = remember { mutableStateOf(existing?.priority ?: "") }
    // The Elvis operator falls back to initialProject even for an existing task whose projectId is
    // null. goalId does the same with initialGoal.
    val projectId = remember { mutableStateOf(existing?.projectId ?: initialProject) }
    val goalId = remember { mutableStateOf(existing?.goalId ?: initialGoal) }
    // By contrast, due uses the if: an existing task with no due date gets "", not initialDue.
    // Only a new task takes initialDue.
    val due = remember { mutableStateOf((if (existing != null) existing.due else initialDue).orEmpty()) }
    val dueTime = remember { mutableStateOf(existing?.dueTime.orEmpty()) }
    val blockTime = remember { mutableStateOf(existing?.time) }
    // Null, zero or negative estimates become an empty field. For example, 45 becomes "45".
    val estimate = remember { mutableStateOf(existing?.estimate?.takeIf { it > 0 }?.toString() ?: "") }
    val notBefore = remember { mutableStateOf(existing?.notBefore) }
    val energy = remember { mutableStateOf(existing?.energy ?: "") }
    val repeatKind = remember { mutableStateOf(existing?.repeat?.kind ?: "") }
    // Only the first repeat day is kept for editing. It defaults to 1 when there is no repeat rule
    // or its days list is empty.
    val repeatDay = remember { mutableStateOf(existing?.repeat?.days?.firstOrNull() ?: 1) }
    val locked = remember { mutableStateOf(existing?.locked ?: false) }
    val mit = remember { mutableStateOf(existing?.mit ?: false) }
    // Tags are edited as one line. For example, ["home", "urgent"] becomes "home, urgent".
    val tagsText = remember { mutableStateOf(existing?.tags?.joinToString(", ") ?: "") }
    // Each subtask is copied with copy(), so the list edited here holds its own items rather than
    // the stored task's.
    val subtasks = remember { mutableStateListOf(*(existing?.subtasks?.map { it.copy() } ?: emptyList()).toTypedArray()) }
    val newSubtask = remember { mutableStateOf("") }
    val blocked = remember { mutableStateListOf(*(existing?.blockedBy ?: emptyList()).toTypedArray()) }
    val showBlockers = remember { mutableStateOf(false) }
    val attachments = remember { mutableStateListOf(*(existing?.attachments ?: emptyList()).toTypedArray()) }
    // Attachments not in this set were copied during this edit; leaving without saving deletes them.
    val initialAttachmentIds = remember { attachments.map { it.id }.toSet() }
    val confirmDelete = remember { mutableStateOf(false) }

    // The picked file is copied into filesDir/attachments; the task gets it when saved.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { store.copyAttachment(it) }?.let { attachments.add(it) }
    }

    // The dismiss action takes the same five arguments as cancel in the delete path.
    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen.
    Dialog(
        onDismissRequest = CancelEditAction(existing, attachments, onClose, initialAttachmentIds, store),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = colors.bg) {
            // The arguments are positional, so their order must match TaskEditorDialogContent's
            // parameter list. The returned composable lambda is invoked at once by the trailing
            // ().
            TaskEditorDialogContent(
                colors, existing, attachments, onClose, initialAttachmentIds, store,
                title, notes, status, priority, goalId, notBefore, energy, repeatKind, repeatDay,
                tagsText, subtasks, projectId, due, dueTime, blockTime, estimate, locked, mit,
                newSubtask, showBlockers, blocked, filePicker, confirmDelete, onCreated,
            )()
        }
    }

    // This dialog is only shown for an existing task, so a new task has no delete path.
    if (confirmDelete.value && existing != null) {
        ConfirmDialog(
            title = "Delete task?",
            message = "\"${existing.title}\" and its attachments will be removed.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                store.deleteTask(existing.id)
                // Files attached during this edit are not on the stored task, so they go here.
                cancel(existing, attachments, onClose, initialAttachmentIds, store)
            },
            onDismiss = { confirmDelete.value = false },
            ask = store.state.settings.confirmDelete,
        )
    }

    if (showBlockers.value) {
        // Open tasks other than this one; ticking one adds it to blockedBy.
        val candidates = store.openTasks().filter { it.id != existing?.id }
        AlertDialog(
            onDismissRequest = { showBlockers.value = false },
            confirmButton = {
                TextButton(onClick = { showBlockers.value = false }) { Text("Done") }
            },
            title = { Text("Blocked by") },
            text = {
                Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    if (candidates.isEmpty()) {
                        Text("No other open tasks", color = colors.muted, fontSize = 12.sp)
                    }
                    candidates.forEach { t ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // A row click toggles the id: a blocked list of [a] becomes [a, b]
                                // after tapping b, then [a] again after a second tap.
                                if (t.id in blocked) blocked.remove(t.id) else blocked.add(t.id)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onCheckedChange set to null, the checkbox only shows the state,
                            // and the row's click is the only way to change it.
                            Checkbox(checked = t.id in blocked, onCheckedChange = null)
                            Text(t.title, color = colors.text, fontSize = 12.5.sp)
                        }
                    }
                }
            },
            containerColor = colors.panel,
        )
    }
}
