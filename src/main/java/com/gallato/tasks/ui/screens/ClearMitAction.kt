/*
 * Holds a store, a task and d, and on each call runs store.setMit with the task's id and false,
 * which clears the flag.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task

internal class ClearMitAction(private val store: AgendaStore, private val task: Task, private val d: String) :
    () -> Unit {
        override fun invoke() = store.setMit(task.id, false, d)
    }
