/*
 * Stores each selected repeat kind string into the shared state unchecked.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class RepeatKindListener(private val repeatKind: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { repeatKind.value = it }
}
