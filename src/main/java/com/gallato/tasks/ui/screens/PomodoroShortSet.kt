/*
 * When invoked, writes the held value to pomodoro short clamped to 1..60: -5 stores 1.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class PomodoroShortSet(
    private val settings: AppSettings,
    private val value: Int
) : () -> Unit {
    override fun invoke() {
        settings.pomodoro.short = value.coerceIn(1, 60)
    }
}
