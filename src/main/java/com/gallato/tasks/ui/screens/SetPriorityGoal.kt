/*
 * Deferred setter: settings.priority.goal changes only when invoked, receiving the captured value.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetPriorityGoal(
    private val settings: AppSettings,
    private val value: Int,
) : Function0<Unit> {

    override operator fun invoke() {
        setGoal()
    }

    private fun setGoal() {
        // Clamped to 0..100, so 150 stores 100 and -5 stores 0.
        settings.priority.goal = value.coerceIn(0, 100)
    }
}
