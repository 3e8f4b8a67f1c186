/*
 * Shows a panel's habits for one day: an empty-state box when there are none, otherwise one
 * clickable row per habit. Each row uses that habit's log entry for dateKey to set its colours and
 * check mark, and shows a streak count from the store.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.Route

@Composable
fun ColumnScope.TodayScreenPanelContent(
    store: AgendaStore,
    dateKey: String,
    habits: List<Habit>,
    onGo: (Route) -> Unit,
    colors: AgendaColors,
) {
    // With no habits, the empty box gets an action built by openHabitsAction from onGo.
    if (habits.isEmpty()) EmptyBox(Icons.Filled.LocalFireDepartment, "No habits yet", "Track the few routines that make the rest of the day work.", "Add a habit", openHabitsAction(onGo))
    else Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // A habit counts as done only when its log holds true for dateKey, so a missing entry
        // (null) shows the same as false.
        habits.forEach { h ->
            val on = h.log[dateKey] == true
            // The click handler gets the same store, habit and date key that this row was drawn
            // from.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (on) colors.positive.copy(alpha = 0.10f) else colors.panelAlt)
                    .clickable(onClick = toggleHabitAction(store, h, dateKey))
                    .padding(horizontal = 9.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The circle is filled only for done habits and is transparent otherwise.
                Box(Modifier.size(19.dp).clip(CircleShape).background(if (on) colors.positive else Color.Transparent), contentAlignment = Alignment.Center) {
                    if (on) Icon(Icons.Filled.Check, null, tint = colors.bg, modifier = Modifier.size(12.dp))
                }
                Spacer(Modifier.width(8.dp))
                // Weight 1f gives the name whatever width the circle, spacer and streak leave, and
                // cuts long names to one line with an ellipsis.
                Text(h.name, color = colors.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The text is store.habitStreak's result followed by "d", so 4 shows as "4d".
                Text("${store.habitStreak(h)}d", color = colors.warning, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
