/*
 * Serializable repeat settings; missing fields decode to daily, 1, null unit and no days.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class RepeatRule(
    var kind: String = "daily",
    var n: Int = 1,
    var unit: String? = null,
    var days: MutableList<Int> = arrayListOf(),
)
