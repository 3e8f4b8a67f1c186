package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.MEMO_KINDS
import com.gallato.tasks.data.Memo
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.SearchBox
import com.gallato.tasks.ui.TextInput

/** Notes screen: a searchable, kind-filtered list of memos with an add/edit dialog. */
@Composable
fun NotesScreen(store: AgendaStore, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // Read so the screen recomposes whenever the store changes.
    store.version
    var query by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("all") }
    var dialogOpen by remember { mutableStateOf(false) }
    var editId by remember { mutableStateOf<String?>(null) }
    var deleteConfirm by remember { mutableStateOf<String?>(null) }

    // Text search runs first and the kind chip narrows its result; the "all" sentinel lets every
    // kind through.
    val memos = store.searchMemos(query).filter { kind == "all" || it.kind == kind }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // This counts every stored memo, so it does not shrink when a search or kind
                // filter hides some of them.
                Text("${store.state.memos.size} notes", color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Ideas, journal entries, meeting notes and lists", color = c.muted, fontSize = 10.sp)
            }
            // Clearing editId before opening makes the dialog start as a new note rather than
            // reopening the last edited one.
            Surface(
                modifier = Modifier.clickable { editId = null; dialogOpen = true },
                shape = RoundedCornerShape(9.dp),
                color = c.accent,
            ) {
                Text("+ New note", color = c.accentInk, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp))
            }
        }

        SearchBox(query, { query = it }, "Search notes, ideas, tags…")
        ChipsRow(listOf("all" to "All") + MEMO_KINDS, kind, { kind = it })

        // Only a non-blank query switches the heading to "No matching notes"; a kind filter alone
        // still shows "No notes yet".
        if (memos.isEmpty()) {
            Panel {
                EmptyState(
                    if (query.isNotBlank()) "No matching notes" else "No notes yet",
                    "Capture ideas, journal entries, meeting notes, pasted articles and quotes.",
                    actionLabel = "Add a note",
                    onAction = { editId = null; dialogOpen = true },
                )
            }
        }

        memos.forEach { m ->
            Panel(padding = 11.dp) {
                // Tapping anywhere on the card opens the same dialog in edit mode for this memo.
                Column(Modifier.clickable { editId = m.id; dialogOpen = true }) {
                    Row(verticalAlignment = Alignment.Top) {
                        if (m.pinned) {
                            Text("📌", fontSize = 11.sp, modifier = Modifier.padding(end = 6.dp))
                        }
                        Column(Modifier.weight(1f)) {
                            Text(m.title, color = c.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                            Row(modifier = Modifier.padding(top = 2.dp)) {
                                // A kind missing from MEMO_LABEL is shown as "Note" rather than
                                // left blank.
                                Pill(MEMO_LABEL[m.kind] ?: "Note")
                                if (isLongTerm(m.createdAt)) { Spacer(Modifier.size(4.dp)); Pill("Long-term", tone = PillTone.MUTED) }
                            }
                        }
                        Text(agoDays(m.createdAt), color = c.muted, fontSize = 9.5.sp)
                    }
                    if (m.body.isNotBlank()) {
                        // Long bodies are clipped to three lines here; the full text is only
                        // visible in the dialog.
                        Text(m.body, color = c.textSoft, fontSize = 10.5.sp, lineHeight = 14.5.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 7.dp))
                    }
                    if (m.tags.isNotEmpty()) {
                        Text(m.tags.joinToString("  ") { "#$it" }, color = c.accent2, fontSize = 9.5.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
        }
    }

    // Both callbacks clear editId, so a later "+ New note" never picks up a stale id.
    if (dialogOpen) {
        MemoDialog(
            store = store,
            memoId = editId,
            notify = notify,
            onDeleted = { dialogOpen = false; editId = null },
            onDone = { dialogOpen = false; editId = null },
        )
    }
    deleteConfirm?.let { id ->
        ConfirmDialog(
            title = "Delete note?",
            message = "This note will be removed permanently.",
            onConfirm = { store.deleteMemo(id) },
            onDismiss = { deleteConfirm = null },
        )
    }
}

@Composable
private fun MemoDialog(
    store: AgendaStore,
    memoId: String?,
    notify: (String) -> Unit,
    onDeleted: () -> Unit,
    onDone: () -> Unit,
) {
    val c = LocalAgendaColors.current
    // The memo is looked up on every recomposition; if the id no longer matches any memo, existing
    // is null and the dialog behaves as a new note.
    val existing = memoId?.let { id -> store.state.memos.find { it.id == id } }
    // These fields are keyed on memoId, so opening a different memo reseeds them. Store updates
    // for the same memo never overwrite text the user is typing.
    var title by remember(memoId) { mutableStateOf(existing?.title ?: "") }
    var body by remember(memoId) { mutableStateOf(existing?.body ?: "") }
    var kind by remember(memoId) { mutableStateOf(existing?.kind ?: "note") }
    // Tags are joined with ", " to match the comma-separated format that parseTags reads back on
    // save.
    var tags by remember(memoId) { mutableStateOf(existing?.tags?.joinToString(", ") ?: "") }
    var pinned by remember(memoId) { mutableStateOf(existing?.pinned ?: false) }
    // This flag is not keyed on memoId, so it lasts as long as the dialog stays in the
    // composition.
    var confirmDelete by remember { mutableStateOf(false) }

    // Saving needs a title or a body. When both are blank, the dialog stays open and only a notice
    // is shown.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                if (title.isBlank() && body.isBlank()) { notify("Give the note at least a title or some text."); return@TextButton }
                val input = MemoInput(
                    title = title, body = body, kind = kind, pinned = pinned,
                    tags = parseTags(tags),
                )
                if (existing != null) { store.updateMemo(existing.id, input); notify("Note updated") }
                else { store.addMemo(input); notify("Note saved") }
                onDone()
            }) { Text("Save", color = c.accent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            Row {
                // Only a saved memo can be deleted, so new notes get no delete button.
                if (existing != null) {
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Filled.Delete, "Delete", tint = c.danger, modifier = Modifier.size(18.dp))
                    }
                }
                TextButton(onClick = onDone) { Text("Cancel", color = c.muted) }
            }
        },
        title = { Text(if (existing != null) "Edit note" else "New note", fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                TextInput(title, { title = it }, "Title (optional)")
                TextInput(body, { body = it }, "Body", singleLine = false)
                ChipsRow(MEMO_KINDS, kind, { kind = it })
                TextInput(tags, { tags = it }, "Tags, comma separated")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Pin to the top", color = c.text, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                    Switch(checked = pinned, onCheckedChange = { pinned = it })
                }
            }
        },
        containerColor = c.panel,
    )

    // The delete confirmation also checks existing, so it cannot act on a memo that has already
    // disappeared. onDeleted then closes the editor too.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            title = "Delete note?",
            message = "“${existing.title}” will be removed permanently.",
            onConfirm = { store.deleteMemo(existing.id); onDeleted() },
            onDismiss = { confirmDelete = false },
        )
    }
}
