/*
 * Renders the projects tab of an AgendaStore-backed agenda, plus the dialog that creates, edits or
 * deletes a project. ProjectsScreen keeps four remembered values: the expanded project id, whether
 * the editor is shown, the id being edited, and the id waiting for delete confirmation. It passes
 * the MutableState holders to ProjectPanel. For each project it computes statistics through
 * projectStats, then lists the tasks of the expanded project or the open unassigned ones. Every
 * change goes through store methods, and the notify callback reports each outcome as a short
 * message.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.data.Project
import com.gallato.tasks.ui.ColorSwatches
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.InfoChip
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.TaskRow
import com.gallato.tasks.ui.TextInput
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.ui.draw.clip

@Composable
fun ProjectsScreen(store: AgendaStore, notify: (String) -> Unit,
                   onOpenTask: (String) -> Unit, onNewTask: (String) -> Unit) {
    var p = LocalAgendaColors.current
    // Read so the screen recomposes whenever the store changes.
    store.version
    // Each value is kept both as its holder and as a delegated var, so the holder can go to
    // ProjectPanel while this function reads and writes the plain value.
    val expandedState = remember { mutableStateOf<String?>(null) }
    // Holds one id, so at most one project is expanded at a time; null means none is, and the
    // bottom panel then shows unassigned tasks.
    var expanded by expandedState
    val dialogState = remember { mutableStateOf(false) }
    var dialog by dialogState
    // Null makes ProjectDialog create a new project instead of editing one.
    val editIdState = remember { mutableStateOf<String?>(null) }
    var editId by editIdState
    // Non-null shows the delete ConfirmDialog at the end of this function.
    val confirmDelState = remember { mutableStateOf<String?>(null) }
    var confirmDel by confirmDelState

    var projects = store.state.projects
    // Built from open tasks only, so finished unassigned tasks never appear in the bottom panel.
    var noProject = store.openTasks().filter { it.projectId == null }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Pluralises by count: "1 project", "0 projects", "3 projects".
                Text("${projects.size} project${if (projects.size == 1) "" else "s"}",
                    color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Together with noProject, this splits store.openTasks() by whether projectId is
                // set.
                val openCount = store.openTasks().count { it.projectId != null }
                Text("$openCount open tasks assigned", color = p.muted, fontSize = 10.5.sp)
            }
            // editId is cleared before the dialog opens, so the Add button always starts a blank
            // new project.
            Surface(
                modifier = Modifier.clickable { editId = null; dialog = true },
                shape = RoundedCornerShape(9.dp), color = p.accent
            ) {
                Row(Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Add, null, tint = Color.White, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Add", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        if (projects.isEmpty()) {
            Panel { EmptyBox(icon = Icons.Filled.Bookmark,
                title = "No projects yet",
                subtitle = "Projects group tasks from different areas — work, home, learning — so your board stays organised rather than one long list.",
                actionLabel = "Add the first project",
                onAction = { editId = null; dialog = true }) }
        }

        for (pr in projects) {
            // Recomputed for every project on every recomposition; each call filters all tasks and
            // queries this week's focus time.
            var stats = projectStats(store, pr)
            var open = expanded == pr.id
            Panel(Modifier, padding = 12.dp) {
                ProjectPanel(stats, pr, open, expandedState, p, editIdState, dialogState, onNewTask, store, notify, confirmDelState)

                if (open) {
                    Spacer(Modifier.height(8.dp))
                    // Open tasks come first, then done ones.
                    val projectTasks = stats.open + stats.done
                    if (projectTasks.isEmpty()) {
                        Text("No tasks linked yet.", color = p.faint, fontSize = 10.sp)
                    }
                    for (t in projectTasks) {
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Ticked only for the exact status "done"; any other status shows
                            // unticked.
                            Checkbox(t.status == "done", {
                                store.toggleTask(t.id)
                                // t is the task itself, so this reads the status it has now.
                                notify(if (t.status == "done") "Completed" else "Marked to do")
                            })
                            Spacer(Modifier.width(8.dp))
                            Text(t.title,
                                color = if (t.status == "done") p.faint else p.text,
                                fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                textDecoration = if (t.status == "done") TextDecoration.LineThrough else null,
                                modifier = Modifier.weight(1f))
                            // The chip is hidden only for the literal priority "none".
                            if (t.priority != "none") InfoChip(t.priority)
                        }
                    }
                }
            }
        }

        // Tasks of the selected project, or the unassigned ones when none is selected.
        val shownTasks = if (expanded != null) store.state.tasks.filter { it.projectId == expanded } else noProject
        // Falls back to "Unassigned tasks" whenever the lookup for expanded yields no project,
        // including when expanded is null.
        val title = store.project(expanded)?.name ?: "Unassigned tasks"
        Panel(title = title, subtitle = "${shownTasks.size} tasks") {
            // The empty message depends on whether a project is expanded.
            if (shownTasks.isEmpty()) Text(
                if (expanded == null) "Nice — every open task is organised." else "No tasks linked yet.",
                color = p.faint, fontSize = 10.sp)
            for (t in shownTasks) {
                TaskRow(t, store) { onOpenTask(t.id) }
            }
        }
    }

    if (dialog) {
        // onDone collapses the expansion when the expanded id no longer resolves, for example
        // after a delete from inside the dialog, so the bottom panel stops filtering by a removed
        // id.
        ProjectDialog(store, editId, notify = notify) { dialog = false; if (store.project(expanded) == null) expanded = null; editId = null }
    }
    // Copied into a local val so the null check smart-casts; a delegated var cannot be smart-cast.
    val deleteId = confirmDel
    if (deleteId != null) {
        var pr = store.project(deleteId)
        // If the id no longer resolves to a project, no dialog is drawn.
        if (pr != null) {
            // On confirm, the project is collapsed first if it is expanded, so the bottom panel
            // falls back to unassigned tasks.
            ConfirmDialog("Delete project?", "\u201c${pr.name}\u201d will be removed. Its tasks stay, but lose the project.",
                ask = store.state.settings.confirmDelete,
                onConfirm = {
                    if (expanded == deleteId) expanded = null
                    store.deleteProject(deleteId); notify("Project deleted")
                },
                onDismiss = { confirmDel = null })
        }
    }
}

/**
 * Splits the project's tasks into open and done by the status "done". Also gathers this week's
 * focus minutes, the next open task by due order, and the share of tasks done.
 */
private fun projectStats(store: AgendaStore, p: Project): ProjectStats {
    var tasks = store.state.tasks.filter { it.projectId == p.id }
    var open = tasks.filter { it.status != "done" }
    var done = tasks.filter { it.status == "done" }
    // Covers the current week's start through today; a project with no entry in the map gets 0
    // minutes.
    var mins = store.focusByProject(store.startOfWeek(store.today()), store.today())[p.id] ?: 0
    // Null when the project has no open tasks.
    var next = store.sortTasks(open, "due").firstOrNull()
    // Done over total, e.g. 3 done of 4 tasks gives 0.75. The empty case returns 0 so an empty
    // project never divides 0 by 0, which would give NaN.
    var pct = if (tasks.isEmpty()) 0.0f else done.size.toFloat() / tasks.size
    return ProjectStats(open, done, mins, next, pct)
}

@Composable
private fun ProjectDialog(store: AgendaStore, projectId: String?,
                          notify: (String) -> Unit, onDone: () -> Unit) {
    var p = LocalAgendaColors.current
    // A stale id that no longer resolves leaves existing null, so the dialog then behaves as "New
    // project".
    val existing = if (projectId == null) null else store.project(projectId)
    // Keyed on projectId, so opening the dialog for another project resets the fields to that
    // project's values.
    var name by remember(projectId) { mutableStateOf(existing?.name ?: "") }
    var notes by remember(projectId) { mutableStateOf(existing?.notes ?: "") }
    // A new project takes the palette entry at projects.size modulo the palette length. With, say,
    // 8 colours and 10 projects, index 10 % 8 = 2 is used, so colours cycle as projects are added.
    var color by remember(projectId) {
        mutableStateOf(existing?.color
            ?: PROJECT_COLORS[store.state.projects.size % PROJECT_COLORS.size])
    }
    // Not keyed on projectId, unlike the fields above.
    var confirmDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        containerColor = p.panel,
        title = { Text(if (existing != null) "Edit project" else "New project",
            fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                TextInput(name, { name = it }, "Name")
                TextInput(notes, { notes = it }, "Notes", false)
                Text("Colour", color = p.muted, fontSize = 10.sp)
                ColorSwatches(color) { color = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val trimmed = name.trim()
                if (trimmed.isEmpty()) notify("Name the project first")
                else {
                    // Reached only for a non-blank name. A blank or whitespace-only name just
                    // shows a notice and leaves the dialog open.
                    if (existing != null) {
                        store.updateProject(existing.id) { this.name = trimmed; this.notes = notes.trim(); this.color = color }
                        notify("Project updated")
                    } else {
                        // addProject takes only the name and colour, so the trimmed notes are
                        // written by a second update on the returned project's id.
                        store.updateProject(store.addProject(trimmed, color).id) { this.notes = notes.trim() }
                        notify("Project added")
                    }
                    // Called only after a successful save, so a failed name check keeps the typed
                    // values.
                    onDone()
                }
            }) { Text("Save") }
        },
        dismissButton = {
            Row {
                // The delete icon is offered only when editing an existing project.
                if (existing != null) {
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Filled.Delete, "Delete", tint = p.negative)
                    }
                }
                TextButton(onClick = onDone) { Text("Cancel", color = p.muted) }
            }
        }
    )

    // Drawn over the editor. Confirming deletes the project and calls onDone, whose caller-side
    // cleanup collapses the removed project.
    if (confirmDelete && existing != null) {
        ConfirmDialog("Delete project?", "\u201c${existing.name}\u201d will be removed. Its tasks stay.",
            ask = store.state.settings.confirmDelete,
            onConfirm = { store.deleteProject(existing.id); onDone() }, onDismiss = { confirmDelete = false })
    }
}
