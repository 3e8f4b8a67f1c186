package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.AgendaColors

internal class HabitsPanelContent(
    private val store: AgendaStore,
    private val habits: List<Habit>,
    private val colors: AgendaColors,
) {
    @Composable
    fun ColumnScope.Content() {
            val today = store.today()
            // 77 days is 11 weeks back, so the 12 columns end with the column that starts at
            // startOfWeek(today), which is the current week.
            val gridStart = store.addDays(store.startOfWeek(today), -77)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // ~12 semanas
                repeat(12) { w ->
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        repeat(7) { d ->
                            val day = store.addDays(gridStart, w * 7 + d)
                            // A missing entry or false both count as not done.
                            val done = habits.count { it.log[day] == true }
                            // With no habits the ratio stays 0 instead of dividing by zero.
                            val ratio = if (habits.isEmpty()) 0f else done.toFloat() / habits.size
                            // Any progress starts at alpha 0.25 so it stands apart from the track
                            // color. With 1 of 4 habits done, alpha is 0.25 + 0.75 × 0.25 =
                            // 0.4375. With all done, it is 1.
                            Box(
                                Modifier
                                    .size(14.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(
                                        if (done == 0) colors.track
                                        else colors.positive.copy(alpha = 0.25f + 0.75f * ratio)
                                    )
                            )
                        }
                    }
                }
            }
    }
}
