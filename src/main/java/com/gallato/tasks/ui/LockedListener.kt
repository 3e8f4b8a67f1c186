/*
 * Copies each new Boolean into the locked state without any checks.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class LockedListener(private val locked: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { locked.value = it }
}
