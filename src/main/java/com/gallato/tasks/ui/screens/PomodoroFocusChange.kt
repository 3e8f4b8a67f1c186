package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

/**
 * Builds a PomodoroFocusSet so the write runs inside settingsSet.
 */
internal class PomodoroFocusChange(
    private val settings: AppSettings,
    private val store: AgendaStore
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        settingsSet(store, PomodoroFocusSet(settings, value))
    }
}
