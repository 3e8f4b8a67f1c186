/*
 * When invoked, writes the held value to pomodoro focus clamped to 1..180: 200 stores 180.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class PomodoroFocusSet(
    private val settings: AppSettings,
    private val value: Int
) : () -> Unit {
    override fun invoke() {
        settings.pomodoro.focus = value.coerceIn(1, 180)
    }
}
