package com.gallato.tasks.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.gallato.tasks.data.Subtask

// Flips the done state of the subtask with the same id.
internal class ToggleSubtaskAction(
    private val subtasks: SnapshotStateList<Subtask>,
    private val sub: Subtask,
) : () -> Unit {
    override fun invoke() {
        val idx = subtasks.indexOfFirst { s -> s.id == sub.id }
        // If the id is gone, nothing changes; replacing the entry by index triggers recomposition.
        if (idx >= 0) subtasks[idx] = sub.copy(done = !sub.done)
    }
}
