package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

/**
 * Builds a PomodoroRoundsSet so the write runs inside set.
 */
internal class PomodoroRoundsChange(
    private val settings: AppSettings,
    private val set: (() -> Unit) -> Unit
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        set(PomodoroRoundsSet(settings, value))
    }
}
