package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

// Delegate accessors used by the goal dialog.
// Each pair reads or writes one state value of the dialog's fields.

private var MutableState<String>.GoalDialogName: String
    get() = value
    set(v) { value = v }

/**
 * Every accessor here applies to any MutableState<String>, so the name does not tie it to one
 * field; the caller must use it on the matching state.
 */
private var MutableState<String>.GoalDialogArea: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogTimeframe: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogDeadline: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogTarget: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogUnit: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogCurrent: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogProjectId: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.GoalDialogColor: String
    get() = value
    set(v) { value = v }

/**
 * Writes go through value, so composables reading that state recompose.
 */
private var MutableState<String>.GoalDialogNotes: String
    get() = value
    set(v) { value = v }
