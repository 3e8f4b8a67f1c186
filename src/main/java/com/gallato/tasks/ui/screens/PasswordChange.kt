/*
 * Stores each new Password field text, unchanged, into the shared password state that sign-in
 * reads.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordChange(
    private val passwordState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
