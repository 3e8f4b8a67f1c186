/*
 * A zero-argument callback that reads the store's current date and forwards it, with the five
 * shared editor state holders, to newTask.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import com.gallato.tasks.data.AgendaStore
import kotlin.jvm.internal.Lambda

internal class AgendaAppNewTaskToday(
    private val store: AgendaStore,
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String?>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // store.today() runs on every invoke rather than once at construction, so the date comes
        // from the time of the call.
        newTask(editorId, editorDue, editorProject, editorGoal, editorOpen, date = store.today())
    }
}
