/*
 * Draws one habit as a card from a habit, its color, the store and two shared state holders. The
 * edit button writes the habit's id into dialogId before setting dialogOpen, so whatever observes
 * dialogOpen already sees which habit to show. The day row is driven entirely by the `days` list:
 * each entry becomes one cell whose look comes from habit.log and store.today(), and whose tap
 * runs toggleHabitAction for that day.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Habit
import com.gallato.tasks.ui.AgendaColors

/** One habit card: a header row with name, streak and a button that opens the habit dialog, then one tappable cell per day that toggles that day's log entry. */
internal class HabitRowContent(
    private val color: Color, private val habit: Habit, private val colors: AgendaColors,
    private val store: AgendaStore, private val dialogId: MutableState<String?>, private val dialogOpen: MutableState<Boolean>,
    private val days: List<String>,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, e.g.
     * HabitRowContent(...)() inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(9.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(color))
                Spacer(Modifier.width(6.dp))
                // weight(1f) gives the name all space left after the dot, streak and button, so a
                // long name is cut to one line with an ellipsis instead of pushing those to the
                // edge.
                Text(
                    habit.name, color = colors.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                Icon(Icons.Filled.LocalFireDepartment, null, Modifier.size(13.dp), colors.warning)
                // The streak comes from store.habitStreak on each recomposition and is shown with
                // a "d" suffix, e.g. 5 becomes "5d".
                Text("${store.habitStreak(habit)}d", color = colors.warning, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                // Opens the habit dialog on this habit.
                IconButton(onClick = { dialogId.value = habit.id; dialogOpen.value = true }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Edit, "Edit habit", Modifier.size(14.dp), colors.muted)
                }
            }
            // Every day cell has weight(1f), so cells split the row width equally with 4dp gaps;
            // seven days give seven equal columns.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // A day counts as done only when the log maps it to true; a missing key and false
                // look the same. Today is found by plain string equality with store.today().
                days.forEach { day ->
                    val on = habit.log[day] == true; val isToday = day == store.today()
                    // Clip comes before background and clickable so the tint and the ripple follow
                    // the rounded corners. Padding comes after clickable, so the padded area is
                    // also tappable.
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(7.dp)).background(if (on) color.copy(alpha = 0.25f) else Color.Transparent)
                            .clickable(onClick = toggleHabitAction(store, habit, day))
                            .padding(vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The first letter of the weekday name labels the cell, in accent color
                        // only for today.
                        Text(Dates.DOW[Dates.dowOf(day)].take(1), color = if (isToday) colors.accent else colors.faint, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        // The circle takes the habit color when done, otherwise the track color,
                        // and shows the day of month parsed from the day key.
                        Box(
                            Modifier.size(20.dp).clip(CircleShape).background(if (on) color else colors.track),
                            contentAlignment = Alignment.Center,
                        ) { Text("${Dates.parse(day).dayOfMonth}", color = if (on) Color.White else colors.muted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
    }
}
