/*
 * When invoked, writes the held value to pomodoro long clamped to 1..120: 0 stores 1.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class PomodoroLongSet(
    private val settings: AppSettings,
    private val value: Int
) : () -> Unit {
    override fun invoke() {
        settings.pomodoro.long = value.coerceIn(1, 120)
    }
}
