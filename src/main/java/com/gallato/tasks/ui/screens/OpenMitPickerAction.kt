/*
 * Sets a shared Compose Boolean state to true on each call; calling it again leaves the state
 * true.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenMitPickerAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
