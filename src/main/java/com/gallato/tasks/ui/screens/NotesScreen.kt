/*
 * Shows the memos of an AgendaStore as a searchable list filtered by kind, and opens a dialog to
 * create, edit, pin, tag or delete one. NotesScreen owns the search text, the chosen kind and
 * whether the dialog is open. It passes the open flag and the edited id as state objects to each
 * card, so a card can open the dialog on its own memo. MemoDialog seeds its fields from the memo
 * with that id, or blanks for a new note, and writes back through the store only on Save, with
 * parseTags turning the tags field into a list.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.MEMO_KINDS
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.SearchBox
import com.gallato.tasks.ui.TextInput
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextOverflow
import com.gallato.tasks.data.Memo

/** Notes screen: a searchable, kind-filtered list of memos with an add/edit dialog. */
@Composable
fun NotesScreen(store: AgendaStore, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // Read so the screen recomposes whenever the store changes.
    store.version
    var query by remember { mutableStateOf("") }
    // "all" is a sentinel that matches every memo; any other value is compared with Memo.kind, and
    // the filter row offers it as the first chip ahead of MEMO_KINDS.
    var kind by remember { mutableStateOf("all") }
    // Held as objects too, for MemoCardContent, which sets them.
    val dialogOpenState = remember { mutableStateOf(false) }
    var dialogOpen by dialogOpenState
    val editIdState = remember { mutableStateOf<String?>(null) }
    // Null means the dialog creates a new note; a non-null value is the id of the memo to edit.
    var editId by editIdState
    var deleteConfirm by remember { mutableStateOf<String?>(null) }

    // Recomputed on each recomposition; the kind filter runs on the store's search result, so a
    // memo must pass both to be shown.
    val memos = store.searchMemos(query).filter { kind == "all" || it.kind == kind }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Counts every memo in the store, not the filtered list below, so the number does
                // not change with the search text or the chosen kind.
                Text("${store.state.memos.size} notes", color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Ideas, journal entries, meeting notes and lists", color = c.muted, fontSize = 10.sp)
            }
            // Clearing editId before opening makes the dialog start a new note, even if a card
            // last set an id.
            Surface(
                modifier = Modifier.clickable { editId = null; dialogOpen = true },
                shape = RoundedCornerShape(9.dp),
                color = c.accent,
            ) {
                Text("+ New note", color = c.accentOn, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp))
            }
        }

        SearchBox(query, { query = it }, "Search notes, ideas, tags…")
        ChipsRow(listOf("all" to "All") + MEMO_KINDS, kind, { kind = it })

        // Covers both an empty store and memos filtered away; the heading depends only on the
        // query, so a kind with no matches and a blank query still reads "No notes yet".
        if (memos.isEmpty()) {
            Panel {
                EmptyBox(
                    Icons.Filled.Description,
                    if (query.isNotBlank()) "No matching notes" else "No notes yet",
                    "Capture ideas, journal entries, meeting notes, pasted articles and quotes.",
                    actionLabel = "Add a note",
                    onAction = { editId = null; dialogOpen = true },
                )
            }
        }

        memos.forEach { m ->
            Panel(padding = 11.dp) {
                // The state objects go in rather than their values so the card can set editId and
                // dialogOpen for this memo; Content is called with the card as receiver.
                with(MemoCardContent(m, editIdState, dialogOpenState, c, store)) { Content() }
            }
        }
    }

    // Both close callbacks reset editId as well as the flag, so the next open starts from whatever
    // id its opener sets.
    if (dialogOpen) {
        MemoDialog(
            store = store,
            memoId = editId,
            notify = notify,
            onDeleted = { dialogOpen = false; editId = null },
            onDone = { dialogOpen = false; editId = null },
        )
    }
    // Shown while deleteConfirm holds an id; confirming deletes that memo by id, and ask receives
    // the confirmDelete setting.
    deleteConfirm?.let { id ->
        ConfirmDialog(
            title = "Delete note?",
            message = "This note will be removed permanently.",
            onConfirm = { store.deleteMemo(id) },
            onDismiss = { deleteConfirm = null },
            ask = store.state.settings.confirmDelete,
        )
    }
}

/**
 * memoId null means a new note, and an id not found in the store is handled the same way, since
 * existing is then null.
 */
@Composable
private fun MemoDialog(
    store: AgendaStore,
    memoId: String?,
    notify: (String) -> Unit,
    onDeleted: () -> Unit,
    onDone: () -> Unit,
) {
    val c = LocalAgendaColors.current
    val existing = memoId?.let { id -> store.state.memos.find { it.id == id } }
    // Keyed on memoId so the fields reseed from the store when another memo is opened, while edits
    // to the same memo survive recomposition.
    var title by remember(memoId) { mutableStateOf(existing?.title ?: "") }
    var body by remember(memoId) { mutableStateOf(existing?.body ?: "") }
    var kind by remember(memoId) { mutableStateOf(existing?.kind ?: "note") }
    var tags by remember(memoId) { mutableStateOf(existing?.tags?.joinToString(", ") ?: "") }
    var pinned by remember(memoId) { mutableStateOf(existing?.pinned ?: false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Dismissing closes without saving, as Cancel does. Save with both title and body blank only
    // notifies and returns, leaving the dialog open; any other Save writes to the store and then
    // closes.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                if (title.isBlank() && body.isBlank()) { notify("Give the note at least a title or some text."); return@TextButton }
                val tagList = parseTags(tags)
                if (existing != null) {
                    // A blank title takes the body's first line, as addMemo does for a new note.
                    val newTitle = title.trim().ifEmpty { body.trim().lineSequence().firstOrNull()?.take(70) ?: "" }
                    // These plain copies are assigned to the memo through this inside the update
                    // block, and tags go in as a fresh mutable list. For example, a blank title
                    // with body "  Buy milk\nand eggs" becomes "Buy milk", cut to at most 70
                    // characters.
                    val newBody = body; val newKind = kind; val newPinned = pinned
                    store.updateMemo(existing.id) {
                        this.title = newTitle; this.body = newBody; this.kind = newKind
                        this.pinned = newPinned; this.tags = tagList.toMutableList()
                    }
                    notify("Note updated")
                }
                else {
                    // addMemo receives the untrimmed title and no pin flag, so a pinned new note
                    // is pinned afterwards by toggling the returned memo's id.
                    val added = store.addMemo(title, body, kind, tagList)
                    if (pinned) store.toggleMemoPin(added.id)
                    notify("Note saved")
                }
                onDone()
            }) { Text("Save", color = c.accent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            Row {
                // The delete icon appears only when editing a memo that was found in the store.
                if (existing != null) {
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Filled.Delete, "Delete", tint = c.negative, modifier = Modifier.size(18.dp))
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
                // Unlike the screen's filter row, no "all" entry is added here.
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

    // Confirming deletes by existing's id and then calls onDeleted, which closes this dialog and
    // clears editId in NotesScreen.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            title = "Delete note?",
            message = "“${existing.title}” will be removed permanently.",
            onConfirm = { store.deleteMemo(existing.id); onDeleted() },
            onDismiss = { confirmDelete = false },
            ask = store.state.settings.confirmDelete,
        )
    }
}

/** "a, #b ,, c" gives [a, b, c]: the comma-separated tags text of the dialog as a list. */
private fun parseTags(text: String): List<String> =
    text.split(",").map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }
