/*
 * A reusable one-argument callback that keeps the five shared editor states; each invoke passes
 * those same states and the given task id to openTask, so every call uses one editor.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppOpenTaskFromTasks(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String?>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    /**
     * Arity 1 matches Function1<String, Unit>; the id goes straight to openTask.
     */
    override fun invoke(it: String) {
        openTask(editorId, editorDue, editorProject, editorGoal, editorOpen, it)
    }
}
