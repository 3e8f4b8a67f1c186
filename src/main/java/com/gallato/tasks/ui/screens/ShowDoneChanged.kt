package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class ShowDoneChanged(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : Function1<Boolean, Unit> {

    /**
     * Builds a fresh setter for each change and hands it to settingsSet with store.
     */
    override operator fun invoke(value: Boolean) {
        settingsSet(store, SetShowDone(settings, value))
    }
}
