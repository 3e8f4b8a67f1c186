package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

/**
 * Builds an AutoBreakSet so the write runs inside settingsSet.
 */
internal class AutoBreakChange(
    private val settings: AppSettings,
    private val store: AgendaStore
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsSet(store, AutoBreakSet(settings, value))
    }
}
