/*
 * Read-only bundle of agenda statistics; as a data class it compares by value and supports copy.
 */
package com.gallato.tasks.data

data class AgendaStats(
    val doneList: List<Task>,
    val createdCount: Int,
    val focusMinutes: Int,
    val sessions: List<Session>,
    val overdue: Int,
    val days: Int,
)
