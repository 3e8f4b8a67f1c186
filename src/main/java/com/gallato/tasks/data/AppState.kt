/*
 * Holds all app data in one serializable state object: settings, lists of entities, and
 * string-keyed maps. Every property has a default, so a new instance starts empty and decoding can
 * fill in fields that are missing.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

/**
 * Every property is a var and every collection is mutable, so callers can change the state in
 * place. The defaults are version 1, schema 2, a null streak and seeded false.
 */
@Serializable
data class AppState(
    var version: Int = 1,
    var schema: Int = 2,
    var settings: AppSettings = AppSettings(),
    var priorityLinks: MutableList<PriorityLink> = mutableListOf(),
    var projects: MutableList<Project> = mutableListOf(),
    var tasks: MutableList<Task> = mutableListOf(),
    var tagHistory: MutableList<String> = mutableListOf(),
    var events: MutableList<AgendaEvent> = mutableListOf(),
    var habits: MutableList<Habit> = mutableListOf(),
    var goals: MutableList<Goal> = mutableListOf(),
    var memos: MutableList<Memo> = mutableListOf(),
    var sessions: MutableList<Session> = mutableListOf(),
    var notes: MutableMap<String, String> = mutableMapOf(),
    var dayLog: MutableMap<String, DayLog> = mutableMapOf(),
    var reminders: MutableList<Reminder> = mutableListOf(),
    var mits: MutableMap<String, MutableList<String>> = mutableMapOf(),
    var reviews: MutableMap<String, String> = mutableMapOf(),
    var streak: Streak? = null,
    var seeded: Boolean = false,
)
