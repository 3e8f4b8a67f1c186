/*
 * Each call wraps settings and the new unblocks value in a fresh SetPriorityUnblocks, handing it
 * with store to settingsSet.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class PriorityUnblocksChanged(
    private val settings: AppSettings,
    private val store: AgendaStore,
) : Function1<Int, Unit> {

    override operator fun invoke(value: Int) {
        settingsSet(store, SetPriorityUnblocks(settings, value))
    }
}
