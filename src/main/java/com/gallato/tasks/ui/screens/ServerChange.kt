/*
 * Stores each new Server field text, unchanged, into the shared server state read at sign-in.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class ServerChange(
    private val serverState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        serverState.value = value
    }
}
