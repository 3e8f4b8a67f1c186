package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

// Non-numeric input falls back to day 1.
internal class RepeatDayListener(private val repeatDay: MutableState<Int>) : (String) -> Unit {
    /**
     * There is no range check: "0" or "40" is stored as is, while blank text yields 1.
     */
    override fun invoke(it: String) { repeatDay.value = it.toIntOrNull() ?: 1 }
}
