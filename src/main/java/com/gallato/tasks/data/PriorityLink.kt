/*
 * Holds one serializable, mutable link from one string to another, stamped with creation
 * milliseconds.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * Defaults fill any field missing from decoded input.
 */
@Serializable
data class PriorityLink(
    var id: String = newId("l"),
    var from: String = "",
    var to: String = "",
    var type: String = "outranks",
    var createdAt: Long = System.currentTimeMillis(),
)
