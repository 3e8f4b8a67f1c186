/*
 * Shifts the shared reference date back seven days on each call, and can serve directly as a
 * no-argument callback.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

import com.gallato.tasks.data.AgendaStore

internal class WeekBackAction(
    private val store: AgendaStore,
    private val refState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        refState.value = store.addDays(refState.value, -7L)
    }
}
