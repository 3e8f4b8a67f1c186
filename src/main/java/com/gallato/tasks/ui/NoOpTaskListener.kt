package com.gallato.tasks.ui

import com.gallato.tasks.data.Task

// Default task callback that ignores the task.
internal object NoOpTaskListener : (Task) -> Unit {
    /**
     * A single shared instance; calling it never changes any state.
     */
    override fun invoke(it: Task) {}
}
