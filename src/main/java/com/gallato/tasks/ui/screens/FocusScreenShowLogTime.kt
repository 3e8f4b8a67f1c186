package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class FocusScreenShowLogTime(
    private val logTimeOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This action only opens the view and never sets the flag back to false.
        logTimeOpenDelegate.value = true
    }
}
