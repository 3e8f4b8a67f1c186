/*
 * Deferred action storing the work start time; a null value stores "08:00", and any other string
 * is kept as given.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class WorkStartAction(
    private val settings: AppSettings,
    private val value: String?,
) : () -> Unit {
    override fun invoke() {
        settings.workStart = value ?: "08:00"
    }
}
