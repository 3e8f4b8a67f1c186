/*
 * Serializable project record whose fields all have defaults, so Project() needs no arguments.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * createdAt defaults to the wall-clock milliseconds at the moment each instance is built.
 */
@Serializable
data class Project(
    var id: String = newId("p"),
    var name: String = "New project",
    var color: String = "#8b5cf6",
    var notes: String = "",
    var createdAt: Long = System.currentTimeMillis(),
)
