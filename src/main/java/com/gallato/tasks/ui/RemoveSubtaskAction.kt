/*
 * Removes the captured subtask from the observable list when invoked.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.gallato.tasks.data.Subtask

internal class RemoveSubtaskAction(
    private val subtasks: SnapshotStateList<Subtask>,
    private val sub: Subtask,
) : () -> Unit {
    override fun invoke() {
        // Matches by id, so every entry sharing that id goes.
        subtasks.removeAll(SubtaskIdMatcher(sub))
    }
}
