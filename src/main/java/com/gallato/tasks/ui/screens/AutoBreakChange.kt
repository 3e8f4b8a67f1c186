package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

/**
 * Builds an AutoBreakSet so the write runs inside set.
 */
internal class AutoBreakChange(
    private val settings: AppSettings,
    private val set: (() -> Unit) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        set(AutoBreakSet(settings, value))
    }
}
