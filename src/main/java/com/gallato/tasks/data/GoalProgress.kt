/*
 * Immutable pairing of a float progress value with a source string.
 */
package com.gallato.tasks.data

data class GoalProgress(val pct: Float, val source: String)
