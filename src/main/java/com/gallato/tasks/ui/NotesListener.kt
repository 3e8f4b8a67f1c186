/*
 * Writes each notes edit into the shared state exactly as typed.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class NotesListener(private val notes: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { notes.value = it }
}
