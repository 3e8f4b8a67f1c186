/*
 * Mutable serializable subtask record holding an id, a title and a done flag, each with a default
 * value.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class Subtask(
    var id: String = newId("s"),
    var title: String = "",
    var done: Boolean = false,
)
