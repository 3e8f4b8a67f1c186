/*
 * Treats two subtasks as the same when their ids match, ignoring other fields.
 */
package com.gallato.tasks.ui

import com.gallato.tasks.data.Subtask

// Predicate for removeAll(...).
internal class SubtaskIdMatcher(private val sub: Subtask) : (Subtask) -> Boolean {
    override fun invoke(it: Subtask) = it.id == sub.id
}
