/*
 * Confirms a quick-add entry: the text state goes through quickAddText to the store, and the
 * store's result decides which messages and callbacks follow.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task
import kotlin.jvm.internal.Lambda

internal class AgendaAppQuickAddConfirm(
    private val store: AgendaStore,
    private val notifyUser: (String) -> Unit,
    private val onCreated: (Task) -> Unit,
    private val onClose: () -> Unit,
    private val text: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        val added = store.addFromQuickAdd(quickAddText(text))
        // A null result only triggers the title message, and onClose is not called.
        if (added == null) {
            notifyUser("Give the task a title")
        } else {
            // On success the message comes first, then onCreated with the new task, then onClose.
            notifyUser("Task added.")
            onCreated(added)
            onClose()
        }
    }
}
