/*
 * Callback that sets which task the store's timer is tied to.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore

internal class FocusScreenTimerTaskSetter(
    private val store: AgendaStore,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A blank id, such as "  ", is passed as null.
        store.setTimerTask(it.ifBlank { null })
    }
}
