package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

/**
 * Builds a PomodoroLongSet so the write runs inside settingsSet.
 */
internal class PomodoroLongChange(
    private val settings: AppSettings,
    private val store: AgendaStore
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        settingsSet(store, PomodoroLongSet(settings, value))
    }
}
