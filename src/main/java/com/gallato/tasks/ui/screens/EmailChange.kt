/*
 * Stores each new Email field text, unchanged, into the shared email state.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class EmailChange(
    private val emailState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        emailState.value = value
    }
}
