/*
 * Lays out each habit as a rounded, bordered card in a column spaced 9dp apart. The card's
 * contents come from calling the value returned by HabitRowContent with the habit's parsed color
 * and the shared state.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.hexColor

/**
 * Needs a ColumnScope receiver; habitId and habitDialog go unchanged to every row, so all rows
 * share the same two holders.
 */
@Composable
fun ColumnScope.HabitsPanel(
    habits: List<Habit>, colors: AgendaColors, store: AgendaStore,
    habitId: MutableState<String?>, habitDialog: MutableState<Boolean>, dates: List<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // Cards follow list order; an empty list leaves an empty column.
        habits.forEach { habit ->
            Surface(shape = RoundedCornerShape(10.dp), color = colors.panelAlt, border = BorderStroke(1.dp, colors.border)) { HabitRowContent(hexColor(habit.color), habit, colors, store, habitId, habitDialog, dates)() }
        }
    }
}
