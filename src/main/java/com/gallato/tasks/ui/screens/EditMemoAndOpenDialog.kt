/*
 * Click handler object that records this memo's id as the one being edited, then flags the edit
 * dialog open.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState
import com.gallato.tasks.data.Memo

internal class EditMemoAndOpenDialog(
    private val memo: Memo,
    private val editId: MutableState<String?>,
    private val dialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editId.value = memo.id
        dialogOpen.value = true
    }
}
