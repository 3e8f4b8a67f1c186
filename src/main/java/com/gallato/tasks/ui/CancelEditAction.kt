/*
 * Bundles the edit state needed for cancelling, so a no-argument click callback can hand it all to
 * cancel.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Attachment
import com.gallato.tasks.data.Task

internal class CancelEditAction(
    private val existing: Task?,
    private val attachments: SnapshotStateList<Attachment>,
    private val onClose: () -> Unit,
    private val initialAttachmentIds: Set<String>,
    private val store: AgendaStore,
) : () -> Unit {
    override fun invoke() {
        // Passes the same list object, so cancel sees its current contents.
        cancel(existing, attachments, onClose, initialAttachmentIds, store)
    }
}
