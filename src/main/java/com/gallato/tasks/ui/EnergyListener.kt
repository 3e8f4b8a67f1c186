/*
 * Writes each new energy text straight into the shared state, unfiltered.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class EnergyListener(private val energy: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { energy.value = it }
}
