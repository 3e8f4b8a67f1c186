package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore

import kotlin.jvm.internal.Lambda

/** Carries tasks over to today and reports how many were moved. */
internal class CarryOverAction(
    private val store: AgendaStore,
    private val today: String,
    private val notify: (String) -> Unit,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        val n = store.carryOver(today, today)
        // The word is singular only when exactly one task moved. Zero and larger counts read
        // "tasks".
        notify("$n task" + (if (n == 1) "" else "s") + " moved to today")
    }
}
