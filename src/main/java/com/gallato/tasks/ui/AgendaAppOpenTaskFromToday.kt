/*
 * A one-argument callback that forwards the five shared editor state holders and the received task
 * id to openTask.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppOpenTaskFromToday(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String?>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    /**
     * The id must be non-null here and is passed, unchanged, as the last argument to openTask.
     */
    override fun invoke(it: String) {
        openTask(editorId, editorDue, editorProject, editorGoal, editorOpen, it)
    }
}
