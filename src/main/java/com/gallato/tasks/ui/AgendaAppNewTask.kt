/*
 * A zero-argument callback that forwards the five shared editor state holders to newTask with date
 * set to null, so newTask's other optional arguments keep their defaults.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * The fields hold references to the state holders, so every invoke works with whatever values they
 * carry at that moment.
 */
internal class AgendaAppNewTask(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String?>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // New task with no due date
        newTask(editorId, editorDue, editorProject, editorGoal, editorOpen, date = null)
    }
}
