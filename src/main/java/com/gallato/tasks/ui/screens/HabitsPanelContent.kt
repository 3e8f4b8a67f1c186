package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.StatTile

import kotlin.math.roundToInt

// Panel body: title row with the add button, then a row of habit stat tiles.
internal fun HabitsPanelContent(
    colors: AgendaColors,
    doneToday: Int,
    habits: List<Habit>,
    weekRate: Float,
    best: Int,
    dialogIdState: MutableState<String?>,
    dialogOpenState: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    val c = colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the title column take all width the button leaves, so the add button
        // stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(text = "Daily routines", color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // weekRate is scaled by 100 and rounded, e.g. 0.456 shows as 46%; with no habits the
            // count reads 0/0.
            Text(
                text = "$doneToday/${habits.size} done today \u00b7 ${(weekRate * 100).roundToInt()}% this week \u00b7 best ${best}d",
                color = c.muted, fontSize = 10.sp
            )
        }
        Surface(
            modifier = Modifier.clickable(onClick = remember {
                // With no keys, remember keeps the first action built here across recompositions,
                // holding the state objects from that first call.
                HabitsDialogAction(
                    dialogIdState,
                    dialogOpenState
                )
            }),
            shape = RoundedCornerShape(9.dp), color = c.accent, content = {
                HabitsScreenLambda1()
            }
        )
    }
    Spacer(Modifier.size(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the row into four same-width tiles; only Today is highlighted.
        StatTile(label = "Today", value = "$doneToday/${habits.size}", null, highlighted = true, modifier = Modifier.weight(1f))
        StatTile(label = "Week", value = "${(weekRate * 100).roundToInt()}%", null, modifier = Modifier.weight(1f))
        StatTile(label = "Best streak", value = "${best}d", null, modifier = Modifier.weight(1f))
        StatTile(label = "Tracking", value = habits.size.toString(), null, modifier = Modifier.weight(1f))
    }
}
