/*
 * Receives raw week start text and, on each call, passes a new WeekStartAction with the store to
 * settingsSet; parsing happens only inside the action.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class WeekStartHandler(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : (String) -> Unit {
    override fun invoke(text: String) = settingsSet(store, WeekStartAction(settings, text))
}
