package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * Decoding data without an id gives it a fresh random one.
 */
@Serializable
data class Attachment(
    var id: String = newId("a"),
    var name: String = "",
    var path: String = "",
    var kind: String = "file",
    var size: Long = 0,
) {
    /** The text that task search looks in. */
    fun hay(): String = name
}
