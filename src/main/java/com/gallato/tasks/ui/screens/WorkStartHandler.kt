/*
 * Accepts a possibly null start time and, on each call, passes a new WorkStartAction with the
 * store to settingsSet.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class WorkStartHandler(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : (String?) -> Unit {
    override fun invoke(value: String?) = settingsSet(store, WorkStartAction(settings, value))
}
