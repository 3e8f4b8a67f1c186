package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.Task

/**
 * Only the task's id reaches the callback, not the Task object itself.
 */
private class OpenTaskAction(private val task: Task, private val onOpenTask: (String) -> Unit) : () -> Unit {
        override fun invoke() = onOpenTask(task.id)
    }
