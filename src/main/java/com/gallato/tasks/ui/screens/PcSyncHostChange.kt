/*
 * Writes typed host text into shared state unchanged, without filtering or trimming.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class PcSyncHostChange(
    private val host: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        host.value = it
    }
}
