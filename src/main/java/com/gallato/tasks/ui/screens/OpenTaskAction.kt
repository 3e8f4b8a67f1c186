/*
 * Turns a task and an open callback that takes an id into a callback with no arguments that passes
 * task.id, and wraps a new-task callback in a lambda.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.Composable
import com.gallato.tasks.data.Task

internal class OpenTaskAction(private val task: Task, private val onOpenTask: (String) -> Unit) : () -> Unit {
        override fun invoke() = onOpenTask(task.id)
    }

@Composable internal fun NewTaskAction(onNewTask: () -> Unit): () -> Unit = { onNewTask() }
