/*
 * Keeps only the digits of each edit, so "1h 30" is stored as "130".
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class EstimateListener(private val estimate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { estimate.value = it.filter { ch -> ch.isDigit() } }
}
