/*
 * A one-argument callback that forwards the five shared editor state holders and the task id it
 * receives to openTask.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppOpenTaskFromGoalsOrAssistant(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String?>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    /**
     * The id is passed through as is; this class has no state of its own beyond the five editor
     * state holders.
     */
    override fun invoke(it: String) {
        openTask(editorId, editorDue, editorProject, editorGoal, editorOpen, it)
    }
}
