/*
 * Keeps only digits and at most six of them, so "12a3-4567" becomes "123456".
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

internal class PcSyncCodeFilter(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it.filter { c -> c.isDigit() }.take(6)
    }
}
