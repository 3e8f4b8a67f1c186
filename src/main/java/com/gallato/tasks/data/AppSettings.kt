/*
 * Holds the app's user preferences as one serializable record, with defaults for every field and
 * nested pomodoro, priority-weight and planner settings.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any field missing from the encoded data takes its default value when
 * decoded.
 */
@Serializable
data class AppSettings(
    var theme: String = "dark",
    var weekStart: Int = 1,
    var workStart: String = "08:00",
    var workEnd: String = "19:00",
    var dailyGoal: Int = 6,
    var pomodoro: PomodoroSettings = PomodoroSettings(),
    var notifications: Boolean = false,
    var carryOver: Boolean = true,
    var confirmDelete: Boolean = true,
    var showDone: Boolean = true,
    var priority: PriorityWeights = PriorityWeights(),
    var planner: PlannerSettings = PlannerSettings(),
)
