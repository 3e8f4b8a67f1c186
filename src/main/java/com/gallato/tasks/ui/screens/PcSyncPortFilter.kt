/*
 * Keeps only digits and at most five of them, so "8a0:8-0" becomes "8080".
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class PcSyncPortFilter(
    private val port: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        port.value = it.filter { c -> c.isDigit() }.take(5)
    }
}
