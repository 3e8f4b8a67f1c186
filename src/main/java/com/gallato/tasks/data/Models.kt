/*
 * Fixed preset lists: hex color strings, goal area names, timeframe and memo-kind pairs, and
 * calendar event kinds.
 */
package com.gallato.tasks.data

/** Preset project colors. */
val PROJECT_COLORS = listOf(
    "#8b5cf6", "#22c55e", "#f59e0b", "#ef4444",
    "#06b6d4", "#ec4899", "#84cc16", "#6366f1",
)

/**
 * Goal areas are plain names, with no separate key and label.
 */
val GOAL_AREAS = listOf(
    "Personal", "Professional", "Financial", "Educational", "Health",
    "Social", "Family", "Lifestyle", "Travel",
)

/** Goal timeframes as key to display label. */
val GOAL_TIMEFRAMES: List<Pair<String, String>> = listOf(
    "day" to "Daily", "week" to "Weekly", "month" to "Monthly",
    "quarter" to "Quarterly", "year" to "Yearly", "long" to "Long-term",
)

/**
 * Memo kinds as key to display label, with the key first as in GOAL_TIMEFRAMES.
 */
val MEMO_KINDS: List<Pair<String, String>> = listOf(
    "note" to "Note", "journal" to "Journal", "idea" to "Idea",
    "meeting" to "Meeting", "list" to "List",
)

/** Calendar event kinds. */
val EVENT_KINDS = listOf("work", "meeting", "personal", "break")
