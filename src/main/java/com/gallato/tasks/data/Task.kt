/*
 * Holds one task as a mutable, serializable record in which every property has a default, so a
 * bare Task() or partial input yields a complete object.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each construction, so every new Task calls newId("t") and stamps
 * createdAt with the current epoch milliseconds. When decoding, kotlinx.serialization fills absent
 * fields from these defaults. Priority and status are plain strings, so the type accepts any
 * value.
 */
@Serializable
data class Task(
    var id: String = newId("t"),
    var title: String = "Untitled task",
    var notes: String = "",
    var projectId: String? = null,
    var goalId: String? = null,
    var tags: MutableList<String> = mutableListOf(),
    var priority: String = "none",
    var status: String = "todo",
    var due: String? = null,
    var scheduled: String? = null,
    var time: String? = null,
    var estimate: Int = 0,
    var spent: Int = 0,
    var subtasks: MutableList<Subtask> = mutableListOf(),
    var attachments: MutableList<Attachment> = mutableListOf(),
    var mit: Boolean = false,
    var blockedBy: MutableList<String> = mutableListOf(),
    var energy: String? = null,
    var locked: Boolean = false,
    var notBefore: String? = null,
    var postponeCount: Int = 0,
    var repeat: RepeatRule? = null,
    var dueTime: String? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var completedAt: Long? = null,
    var order: Int = 0,
)
