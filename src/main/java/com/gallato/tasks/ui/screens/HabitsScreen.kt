package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Habit
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.ui.ColorSwatches
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.EmptyMessage
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.Swatch
import com.gallato.tasks.ui.TextInput
import com.gallato.tasks.ui.heatColor
import kotlin.math.roundToInt

@Composable
fun HabitsScreen(store: AgendaStore, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // Read so the screen recomposes whenever the store changes
    @Suppress("UNUSED_EXPRESSION") store.version
    // Remembered once per composition, so the anchor stays on the week being viewed until "Today"
    // resets it, even if the date rolls over.
    val weekAnchor = remember { mutableStateOf(store.today()) }
    var dialogOpen by remember { mutableStateOf(false) }
    var dialogId by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<String?>(null) }

    val habits = store.state.habits
    val week = store.daysOfWeek(weekAnchor.value)

    val doneToday = habits.count { it.log[store.today()] == true }
    // This follows the week being viewed, while doneToday always counts today, whichever week is
    // shown.
    val weekDone = habits.sumOf { h -> week.count { h.log[it] == true } }
    // The empty check avoids 0/0, which gives NaN, and roundToInt throws on NaN. The denominator
    // assumes seven days per habit; for example, 3 habits with 14 checked days gives 14/21 ≈ 0.67,
    // shown as 67%.
    val weekRate = if (habits.isEmpty()) 0f else weekDone.toFloat() / (habits.size * 7)
    // maxOfOrNull gives null when there are no habits, which shows as a streak of 0.
    val bestStreak = habits.maxOfOrNull { store.habitStreak(it) } ?: 0

    ScreenScroll {
        Panel(padding = 12.dp) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("$doneToday/${habits.size} done today", color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("${(weekRate * 100).roundToInt()}% this week · best streak $bestStreak days",
                        color = c.muted, fontSize = 10.sp)
                }
                TextButton(onClick = { dialogId = null; dialogOpen = true }) {
                    Text("New habit", color = c.accent, fontSize = 11.sp)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The anchor moves by a whole week and daysOfWeek expands it to that week's days.
            IconButton(onClick = { weekAnchor.value = store.shiftDate(weekAnchor.value, -7) }) {
                Icon(Icons.Filled.ChevronLeft, "Previous week", tint = c.textDim, modifier = Modifier.size(18.dp))
            }
            Text("${Dates.shortDate(week.first())} – ${Dates.shortDate(week.last())}",
                color = c.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            TextButton(onClick = { weekAnchor.value = store.today() }) { Text("Today", color = c.accent, fontSize = 11.sp) }
            IconButton(onClick = { weekAnchor.value = store.shiftDate(weekAnchor.value, 7) }) {
                Icon(Icons.Filled.ChevronRight, "Next week", tint = c.textDim, modifier = Modifier.size(18.dp))
            }
        }

        if (habits.isEmpty()) {
            Panel { EmptyMessage("No habits yet. Add routines you want to repeat daily or weekly.", action = { dialogId = null; dialogOpen = true }, actionLabel = "New habit") }
        } else {
            Panel(title = "Routines", subtitle = "Tap a day to log it", icon = Icons.Filled.LocalFireDepartment) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Habit", color = c.faint, fontSize = 9.5.sp, modifier = Modifier.width(128.dp))
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceAround) {
                        week.forEach { d ->
                            Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                                Text(Dates.weekday(d), color = if (d == store.today()) c.accent else c.faint, fontSize = 9.sp)
                            }
                        }
                    }
                    // Blank 32dp spacer that lines the weekday header up with the streak column
                    // below.
                    Text("", modifier = Modifier.width(32.dp))
                }
                habits.forEach { h ->
                    val streak = store.habitStreak(h)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // 128dp matches the "Habit" header width so names sit under it.
                        Row(modifier = Modifier.width(128.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Swatch(h.color, 6.dp)
                            Text(h.name, color = c.textDim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                modifier = Modifier.weight(1f).clickable { dialogId = h.id; dialogOpen = true })
                        }
                        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
                            week.forEach { d ->
                                val done = h.log[d] == true
                                Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                                    // parseColor throws on a string it can't parse, so h.color
                                    // must be a form it accepts, such as "#RRGGBB". Future
                                    // unlogged days are only dimmed and can still be toggled.
                                    Box(
                                        modifier = Modifier.size(20.dp).clip(RoundedCornerShape(6.dp))
                                            .background(if (done) Color(android.graphics.Color.parseColor(h.color)) else c.insetStrong)
                                            .alpha(if (d > store.today() && !done) 0.4f else 1f)
                                            .clickable { store.toggleHabit(h.id, d) },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (done) Icon(Icons.Filled.Check, null, tint = c.onAccent, modifier = Modifier.size(12.dp))
                                    }
                                }
                            }
                        }
                        // The empty 32dp box in the else branch keeps the day cells aligned when a
                        // habit has no streak.
                        if (streak > 0) {
                            Row(modifier = Modifier.width(32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                Text("${streak}d", color = c.warning, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        } else Box(modifier = Modifier.width(32.dp))
                    }
                }
            }
        }

        Panel(title = "Consistency", subtitle = "Last 12 weeks · darker means more habits kept") {
            val cols = 12
            val rows = 7
            // Rows index allDays[0..6], so daysOfWeek must return at least seven dates. Each
            // column is this week shifted back by 7·w days.
            val allDays = store.daysOfWeek(store.today())
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Counting w down from 11 puts the oldest week on the left and the current week on
                // the right, 77 days apart.
                for (w in (cols - 1) downTo 0) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        repeat(rows) { di ->
                            val date = Dates.addDays(allDays[di], -7 * w)
                            // This is the share of habits logged that day; for example, 2 of 4
                            // gives 0.5. Future dates and an empty list stay at 0, and the empty
                            // check also avoids dividing by zero.
                            val intensity = if (habits.isEmpty() || date > store.today()) 0f else habits.count { it.log[date] == true }.toFloat() / habits.size
                            Box(modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(3.dp)).background(heatColor(c, intensity)))
                        }
                    }
                }
            }
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Less", color = c.faint, fontSize = 8.5.sp)
                // The legend samples the same heatColor scale at quarter steps, so it matches the
                // grid.
                listOf(0f, 0.25f, 0.5f, 0.75f, 1f).forEach { v ->
                    Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(heatColor(c, v)))
                }
                Text("More", color = c.faint, fontSize = 8.5.sp)
            }
        }
    }

    if (dialogOpen) {
        // onDone also clears dialogId, so the next open without an id starts as a new habit.
        HabitDialog(store, dialogId, notify) { dialogOpen = false; dialogId = null }
    }
    confirmDelete?.let { hid ->
        val h = habits.find { it.id == hid }
        if (h != null) {
            ConfirmDialog("Delete habit?", "“${h.name}” and its whole history will be removed.",
                onConfirm = { store.deleteHabit(hid); notify("Habit deleted") },
                onDismiss = { confirmDelete = null })
        }
    }
}

@Composable
private fun HabitDialog(store: AgendaStore, habitId: String?, notify: (String) -> Unit, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    // This is null both for a new habit and when the id no longer matches a habit, and either way
    // Save adds a new one.
    val existing = habitId?.let { id -> store.state.habits.find { it.id == id } }
    // Keyed on habitId so opening a different habit reseeds the fields instead of keeping the
    // previous edits.
    var name by remember(habitId) { mutableStateOf(existing?.name ?: "") }
    var color by remember(habitId) { mutableStateOf(existing?.color ?: PROJECT_COLORS[0]) }
    var confirmDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                if (name.trim().isEmpty()) { notify("Give your habit a name"); return@TextButton }
                if (existing != null) {
                    // A blank or whitespace-only name was rejected above and the dialog stays
                    // open. Saved names are always trimmed.
                    store.updateHabit(existing.id) { it.copy(name = name.trim(), color = color) }
                    notify("Habit updated")
                } else {
                    store.addHabit(name.trim(), color)
                    notify("Habit added")
                }
                onDone()
            }) { Text("Save", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            Row {
                if (existing != null) {
                    IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "Delete", tint = c.muted, modifier = Modifier.size(18.dp)) }
                }
                TextButton(onClick = onDone) { Text("Cancel", color = c.textDim) }
            }
        },
        title = { Text(if (existing != null) "Edit habit" else "New habit", fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                TextInput(value = name, onValueChange = { name = it }, placeholder = "Habit")
                Text("Colour", color = c.muted, fontSize = 10.sp)
                ColorSwatches(color) { color = it }
                if (existing != null) {
                    Text("${existing.log.size} days logged · current streak ${store.habitStreak(existing)} days",
                        color = c.faint, fontSize = 9.5.sp)
                }
            }
        },
        containerColor = c.panel,
    )
    // Shown on top of the edit dialog. Confirming deletes and then calls onDone, which closes the
    // edit dialog as well.
    if (confirmDelete && existing != null) {
        ConfirmDialog("Delete habit?", "“${existing.name}” and its history will be removed.",
            onConfirm = { store.deleteHabit(existing.id); onDone() }, onDismiss = { confirmDelete = false })
    }
}
