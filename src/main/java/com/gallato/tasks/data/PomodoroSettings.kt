package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/** Pomodoro timer config. */
@Serializable
data class PomodoroSettings(
    var focus: Int = 25,
    var short: Int = 5,
    var long: Int = 15,
    var rounds: Int = 4,
    var autoBreak: Boolean = true,
    var sound: Boolean = true,
)
