/*
 * Stores the held Boolean in settings.notifications when NotificationsChange's settingsSet call
 * invokes it.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class NotificationsSet(
    private val settings: AppSettings,
    private val value: Boolean
) : () -> Unit {
    override fun invoke() {
        settings.notifications = value
    }
}
