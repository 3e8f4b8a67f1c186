/*
 * Holds the planner's tunable settings as one serializable data class, whose default values fill
 * in any field missing when it is decoded.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * Every field is a mutable var, so instances can be edited in place, and copy() shares the same
 * workDays list unless that list is replaced.
 */
@Serializable
data class PlannerSettings(
    var bufferPct: Int = 15,
    var maxDailyFocusMin: Int = 360,
    var maxChunkMin: Int = 90,
    var peakStart: String = "09:00",
    var peakEnd: String = "12:00",
    var mealDurationMin: Int = 30,
    var calibrateEstimates: Boolean = true,
    var horizonDays: Int = 14,
    var keepStable: Boolean = true,
    // Day indices 0..6; every day by default.
    var workDays: MutableList<Int> = mutableListOf(0, 1, 2, 3, 4, 5, 6),
    var urgentDays: Int = 3,
    var driftBanner: Boolean = true,
    var quietReplan: Boolean = false
)
