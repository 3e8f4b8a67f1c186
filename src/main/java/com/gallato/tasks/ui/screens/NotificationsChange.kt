package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

/**
 * Builds a NotificationsSet so the write runs inside set.
 */
internal class NotificationsChange(
    private val settings: AppSettings,
    private val set: (() -> Unit) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        set(NotificationsSet(settings, value))
    }
}
