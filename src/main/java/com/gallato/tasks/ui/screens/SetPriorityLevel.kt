/*
 * Deferred setter: settings.priority.level changes only when invoked, receiving the captured
 * value.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetPriorityLevel(
    private val settings: AppSettings,
    private val value: Int,
) : Function0<Unit> {

    override operator fun invoke() {
        setLevel()
    }

    private fun setLevel() {
        // Clamped to 0..100, so 150 stores 100 and -5 stores 0.
        settings.priority.level = value.coerceIn(0, 100)
    }
}
