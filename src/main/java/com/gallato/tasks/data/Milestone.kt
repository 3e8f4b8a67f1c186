/*
 * Serializable milestone with an id from newId("m"), a title and a done flag.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class Milestone(
    var id: String = newId("m"),
    var title: String = "",
    var done: Boolean = false,
)
