package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class ThemeSwitchHandler(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : (Boolean) -> Unit {
    /**
     * Each toggle builds a new action, run through settingsSet with the store.
     */
    override fun invoke(dark: Boolean) = settingsSet(store, ThemeSwitchAction(settings, dark))
}
