package com.gallato.tasks.ui.screens

// ---------------------------------------------------------------------------
// Data
// ---------------------------------------------------------------------------

internal data class DayItem(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    val kind: String,
    val isEvent: Boolean,
)
