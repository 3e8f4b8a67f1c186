/*
 * A one-argument callback that forwards the five shared editor state holders and the project id it
 * receives to newTask.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppNewTaskForProject(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String?>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : Lambda<Unit>(1), Function1<String?, Unit> {
    /**
     * A null projectId is passed through unchanged, and newTask's other named arguments, such as
     * date and goalId, keep their defaults.
     */
    override fun invoke(projectId: String?) {
        newTask(editorId, editorDue, editorProject, editorGoal, editorOpen, projectId = projectId)
    }
}
