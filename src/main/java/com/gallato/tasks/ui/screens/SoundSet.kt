/*
 * Stores the held Boolean in pomodoro sound when SoundChange hands it to settingsSet.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class SoundSet(
    private val settings: AppSettings,
    private val value: Boolean
) : () -> Unit {
    override fun invoke() {
        settings.pomodoro.sound = value
    }
}
