package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

/**
 * Builds a SoundSet so the write runs inside settingsSet.
 */
internal class SoundChange(
    private val settings: AppSettings,
    private val store: AgendaStore
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsSet(store, SoundSet(settings, value))
    }
}
