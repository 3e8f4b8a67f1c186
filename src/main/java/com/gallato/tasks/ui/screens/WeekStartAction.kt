/*
 * Deferred action that turns text into the week start setting when invoked.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings
import kotlin.text.toIntOrNull

internal class WeekStartAction(
    private val settings: AppSettings,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        // Text that is not an integer, such as "Mon", falls back to 1, while any parsed integer,
        // even 9, is stored as given.
        settings.weekStart = text.toIntOrNull() ?: 1
    }
}
