/*
 * Takes a daily goal number and, on each call, wraps it in a new DailyGoalAction passed with the
 * store to settingsSet.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class DailyGoalHandler(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : (Int) -> Unit {
    override fun invoke(value: Int) = settingsSet(store, DailyGoalAction(settings, value))
}
