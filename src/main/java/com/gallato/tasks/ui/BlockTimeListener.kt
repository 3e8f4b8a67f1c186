/*
 * Stores each picked block-time value, null included, into the shared state.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class BlockTimeListener(private val blockTime: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(it: String?) { blockTime.value = it }
}
