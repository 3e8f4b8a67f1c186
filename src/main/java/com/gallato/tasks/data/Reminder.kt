package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/** A reminder: a one-off time-based nudge. */
@Serializable
data class Reminder(
    var id: String = newId("r"),
    var title: String = "",
    var at: String = Dates.nowIso(),   // ISO timestamp
    var createdAt: Long = System.currentTimeMillis(),
    var firedAt: Long? = null
)
