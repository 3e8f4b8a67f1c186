/*
 * Holds a store and a task, and on each call asks the store to toggle the task by its id.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task

internal class ToggleTaskAction(private val store: AgendaStore, private val task: Task) : () -> Unit {
    override fun invoke() = store.toggleTask(task.id)
}
