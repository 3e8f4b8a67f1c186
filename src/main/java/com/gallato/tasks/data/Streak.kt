/*
 * Serializable streak record: nullable last string, count starting at zero.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit either field.
 */
@Serializable
data class Streak(
    var last: String? = null,
    var count: Int = 0,
)
