/*
 * Callback that removes one session from the store by its id.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Session

internal class FocusScreenDeleteSessionAction(
    private val store: AgendaStore,
    private val session: Session,
) : () -> Unit {
    override fun invoke() {
        store.deleteSession(session.id)
    }
}
