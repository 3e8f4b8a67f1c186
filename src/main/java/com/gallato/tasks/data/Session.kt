package com.gallato.tasks.data

import kotlinx.serialization.Serializable

// ── Focus sessions ─────────────────────────────────────────────────────────

@Serializable
data class Session(
    var id: String = newId("s"),
    var taskId: String? = null,
    var minutes: Int = 25,
    var kind: String = "focus",
    var startedAt: String = Dates.nowIso(),
    var endedAt: String? = null,
)
