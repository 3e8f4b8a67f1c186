/*
 * Serializable habit record holding a boolean log keyed by string; every field has a default, so
 * decoding tolerates missing keys.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class Habit(
    var id: String = newId("h"),
    var name: String = "New habit",
    var color: String = "#8b5cf6",
    var log: MutableMap<String, Boolean> = mutableMapOf(),
    var createdAt: Long = System.currentTimeMillis()
)
