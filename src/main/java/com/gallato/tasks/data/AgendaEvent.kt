package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/** An agenda block: a time slot on a given date. */
@Serializable
data class AgendaEvent(
    var id: String = newId("e"),
    var title: String = "New block",
    var date: String = Dates.today(),
    var start: String = "09:00",
    var end: String = "10:00",
    var kind: String = "work",
    var description: String = "",
    // Optional id of a linked task.
    var taskId: String? = null,
)
