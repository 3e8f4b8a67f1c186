/*
 * Deferred action that writes a daily goal into the settings each time it is invoked.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings
import kotlin.ranges.coerceAtLeast

internal class DailyGoalAction(
    private val settings: AppSettings,
    private val value: Int,
) : () -> Unit {
    override fun invoke() {
        // Values below 1, such as 0 or -3, are stored as 1.
        settings.dailyGoal = value.coerceAtLeast(1)
    }
}
