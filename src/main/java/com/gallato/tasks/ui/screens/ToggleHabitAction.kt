/*
 * Wraps habit actions as zero-argument callbacks, deferring navigation or store updates until a
 * handler invokes them.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.Route

// Navigates to the habits screen.
internal fun openHabitsAction(onGo: (Route) -> Unit): () -> Unit = {
    onGo(Route.HABITS)
}

/**
 * Captures habit and day now; toggleHabit runs on each invocation.
 */
internal fun toggleHabitAction(store: AgendaStore, habit: Habit, day: String): () -> Unit = {
    store.toggleHabit(habit.id, day)
}
