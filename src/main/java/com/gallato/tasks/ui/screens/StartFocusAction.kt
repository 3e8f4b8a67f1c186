/*
 * Holds a store, a task and a navigation callback; on each call it starts the task's timer in the
 * store, then navigates to Route.FOCUS.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.Route

internal class StartFocusAction(
    private val store: AgendaStore,
    private val task: Task,
    private val onGo: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        store.startTimer(task.id); onGo(Route.FOCUS)
    }
}
