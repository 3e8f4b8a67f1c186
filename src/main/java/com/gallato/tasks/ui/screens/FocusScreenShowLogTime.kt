/*
 * Callback that sets the shared log-time state to true, recomposing whatever reads it.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class FocusScreenShowLogTime(
    private val logTimeOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        logTimeOpenState.value = true
    }
}
