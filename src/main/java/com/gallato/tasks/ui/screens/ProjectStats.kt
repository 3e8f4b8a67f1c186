/*
 * Bundles open and done task lists, mins, a nullable next task and pct.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.Task

internal data class ProjectStats(val open: List<Task>, val done: List<Task>, val mins: Int, val next: Task?, val pct: Float)
