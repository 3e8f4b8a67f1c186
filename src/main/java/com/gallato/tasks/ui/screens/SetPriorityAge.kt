/*
 * Deferred setter: settings.priority.age changes only when invoked, receiving the captured value.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SetPriorityAge(
    private val settings: AppSettings,
    private val value: Int,
) : Function0<Unit> {

    override operator fun invoke() {
        setAge()
    }

    private fun setAge() {
        // Clamped to 0..100, so 150 stores 100 and -5 stores 0.
        settings.priority.age = value.coerceIn(0, 100)
    }
}
