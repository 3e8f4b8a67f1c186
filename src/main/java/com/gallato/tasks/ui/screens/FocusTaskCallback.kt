/*
 * Turns a task into a no-argument callback that sends its id to the focus handler.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.Task

internal fun onFocusTaskCallback(onFocusTask: (String) -> Unit, task: Task): () -> Unit =
    { onFocusTask(task.id) }
