/*
 * Callback that forwards each task id unchanged to the open-task function.
 */
package com.gallato.tasks.ui.screens

internal class FocusScreenOpenTaskForwarder(
    private val onOpenTask: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onOpenTask(it)
    }
}
