/*
 * Writes each title edit into the shared state exactly as typed.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class TitleListener(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { title.value = it }
}
