/*
 * Holds one memo record; every field is mutable and has a default, with both timestamps set to the
 * current epoch milliseconds when an instance is built.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes the default shown here, so a memo without
 * timestamps gets the decode time.
 */
@Serializable
data class Memo(
    var id: String = newId("n"),
    var title: String = "",
    var body: String = "",
    var kind: String = "note",
    var tags: MutableList<String> = mutableListOf(),
    var pinned: Boolean = false,
    var date: String = Dates.today(),
    var taskId: String? = null,
    var projectId: String? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
)
