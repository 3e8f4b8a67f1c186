/*
 * Click handler that asks the store to flip one memo's pinned flag, found by its id.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Memo

internal class TogglePinAction(
    private val store: AgendaStore,
    private val memo: Memo,
) : () -> Unit {
    override fun invoke() { store.toggleMemoPin(memo.id) }
}
