/*
 * Binds a task's id into a zero-argument callback that opens that task.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.Task

internal fun onOpenTaskCallback(onOpenTask: (String) -> Unit, task: Task): () -> Unit = { onOpenTask(task.id) }
