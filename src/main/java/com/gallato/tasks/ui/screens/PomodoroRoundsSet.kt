/*
 * When invoked, writes the held value to pomodoro rounds clamped to 1..8: 12 stores 8.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class PomodoroRoundsSet(
    private val settings: AppSettings,
    private val value: Int
) : () -> Unit {
    override fun invoke() {
        settings.pomodoro.rounds = value.coerceIn(1, 8)
    }
}
