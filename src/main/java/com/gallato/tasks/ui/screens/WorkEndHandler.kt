/*
 * Accepts a possibly null end time and, on each call, passes a new WorkEndAction with the store to
 * settingsSet.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class WorkEndHandler(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : (String?) -> Unit {
    override fun invoke(value: String?) = settingsSet(store, WorkEndAction(settings, value))
}
