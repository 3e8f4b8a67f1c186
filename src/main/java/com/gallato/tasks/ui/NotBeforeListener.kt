/*
 * Stores each chosen not-before value, null included, into the shared state.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class NotBeforeListener(private val notBefore: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(it: String?) { notBefore.value = it }
}
