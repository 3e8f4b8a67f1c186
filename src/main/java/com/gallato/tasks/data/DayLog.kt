/*
 * Serializable holder of wake and sleep strings plus a mutable meal list.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class DayLog(
    var woke: String = "",
    var slept: String = "",
    var meals: MutableList<String> = mutableListOf()
)
