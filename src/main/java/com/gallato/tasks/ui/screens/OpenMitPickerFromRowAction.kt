/*
 * Sets a shared Compose Boolean state to true on each call, the same as OpenMitPickerAction, so
 * composables that read the state recompose.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenMitPickerFromRowAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
