package com.gallato.tasks.ui.screens

// Click handler that forwards to the screen's onNewTask callback.
internal class TasksScreenNewTaskClick(private val onNewTask: () -> Unit) : Function0<Unit> {
    /**
     * Forwards the call unchanged and adds nothing else.
     */
    override fun invoke() {
        onNewTask()
    }
}
