package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AppSettings

/**
 * Builds a PomodoroLongSet so the write runs inside set.
 */
internal class PomodoroLongChange(
    private val settings: AppSettings,
    private val set: (() -> Unit) -> Unit
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        set(PomodoroLongSet(settings, value))
    }
}
