/*
 * Holds one goal's target, progress, milestones and status as a serializable record, and gives
 * every property a default so that Goal() alone builds a new goal.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * When a field is missing from the input, kotlinx.serialization fills it from its default, so an
 * absent createdAt becomes the time of decoding.
 */
@Serializable data class Goal(
    var id: String = newId("g"),
    var name: String = "New goal",
    var area: String = "Personal",
    var timeframe: String = "month",
    var deadline: String? = null,
    var target: Double = 0.0,
    var unit: String = "",
    var current: Double = 0.0,
    var projectId: String? = null,
    var milestones: MutableList<Milestone> = mutableListOf(),
    var notes: String = "",
    var color: String = "#8b5cf6",
    var status: String = "active",
    var createdAt: Long = System.currentTimeMillis(),
    var completedAt: Long? = null,
)
