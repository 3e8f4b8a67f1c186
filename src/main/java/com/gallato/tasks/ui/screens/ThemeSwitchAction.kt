/*
 * Deferred action that maps the switch state to a theme string: true stores "dark", false stores
 * "light".
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

internal class ThemeSwitchAction(
    private val settings: AppSettings,
    private val dark: Boolean,
) : () -> Unit {
    override fun invoke() {
        settings.theme = if (dark) "dark" else "light"
    }
}
