package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

/**
 * Builds a PomodoroFocusSet so the write runs inside set.
 */
internal class PomodoroFocusChange(
    private val settings: AppSettings,
    private val set: (() -> Unit) -> Unit
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        set(PomodoroFocusSet(settings, value))
    }
}
