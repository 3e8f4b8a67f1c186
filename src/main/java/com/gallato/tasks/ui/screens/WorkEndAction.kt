/*
 * Deferred action storing the work end time; a null value stores "19:00", and any other string is
 * kept as given.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class WorkEndAction(
    private val settings: AppSettings,
    private val value: String?,
) : () -> Unit {
    override fun invoke() {
        settings.workEnd = value ?: "19:00"
    }
}
