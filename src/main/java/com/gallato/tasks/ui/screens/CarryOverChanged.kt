package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings
import kotlin.jvm.functions.Function1

internal class CarryOverChanged(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : Function1<Boolean, Unit> {

    /**
     * Builds a fresh setter for each change and hands it to settingsScreenSet with store.
     */
    override operator fun invoke(value: Boolean) {
        settingsScreenSet(store, SetCarryOver(settings, value))
    }
}
