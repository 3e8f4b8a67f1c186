/*
 * Callback that opens the timer's current task.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.TimerState

internal class FocusScreenOpenTaskAction(
    private val onOpenTask: (String) -> Unit,
    private val timer: TimerState,
) : () -> Unit {
    override fun invoke() {
        // The !! throws if taskId is null, so it must only run while the timer has a task.
        onOpenTask(timer.taskId!!)
    }
}
