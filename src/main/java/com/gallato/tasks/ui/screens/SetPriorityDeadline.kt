/*
 * Deferred setter: settings.priority.deadline changes only when invoked, receiving the captured
 * value.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetPriorityDeadline(
    private val settings: AppSettings,
    private val value: Int,
) : Function0<Unit> {

    override operator fun invoke() {
        setDeadline()
    }

    private fun setDeadline() {
        // Clamped to 0..100, so 150 stores 100 and -5 stores 0.
        settings.priority.deadline = value.coerceIn(0, 100)
    }
}
