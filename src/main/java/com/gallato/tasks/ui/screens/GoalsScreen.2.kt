package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.GoalProgress

/**
 * Value goals truncate current and target to whole numbers; trim drops the trailing space when
 * unit is empty.
 */
private fun sourceLabel(store: AgendaStore, g: Goal, p: GoalProgress): String = when (p.source) {
    "milestones" -> { val d = g.milestones.count { it.done }; "$d / ${g.milestones.size} milestones" }
    "tasks" -> { val d = store.goalTasks(g.id).count { it.status == "done" }; "$d / ${store.goalTasks(g.id).size} linked tasks" }
    "value" -> "${g.current.toInt()} / ${g.target.toInt()} ${g.unit}".trim()
    "project" -> "from its project"
    else -> "no steps yet"
}

/** (label, isUrgent) */
private fun deadlineLabel(store: AgendaStore, g: Goal): Pair<String, Boolean> {
    val dl = g.deadline ?: return "No deadline" to false
    val left = Dates.diffDays(store.today(), dl)
    return when {
        // Negative means the deadline has passed; negating gives a positive count, so -3 shows "3d
        // past deadline".
        left < 0 -> "${-left}d past deadline" to true
        left == 0L -> "Due today" to true
        else -> "${left}d left" to (left <= 7)
    }
}
