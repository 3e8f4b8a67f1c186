package com.gallato.tasks.data

/** Result of parsing a quick-add string. */
data class QuickAddResult(
    var title: String = "",
    val tags: MutableList<String> = mutableListOf(),
    var priority: String = "none",
    var due: String? = null,
    var dueTime: String? = null,
    var estimate: Int = 0,
    var projectId: String? = null,
    var projectName: String? = null,
    var time: String? = null,
    var energy: String? = null,
    var notBefore: String? = null,
    var blockedByTitle: String? = null,
    var repeat: RepeatRule? = null
)
