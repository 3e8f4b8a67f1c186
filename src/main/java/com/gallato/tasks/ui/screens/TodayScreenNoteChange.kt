package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Quick-note field change handler for [TodayScreen]: stores the typed text.
 */
internal fun TodayScreenNoteChange(noteText: MutableState<String>): (String) -> Unit {
    // Each edit replaces the stored text whole, with no trimming or limit.
    return { noteText.value = it }
}
