/*
 * Copies each new Boolean into the mit state exactly as given.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class MitListener(private val mit: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { mit.value = it }
}
