/*
 * Renders the habits screen and its add/edit dialog on top of an AgendaStore. HabitsScreen reads
 * store state on each recomposition and derives totals for today and the week on show. It then
 * lays out a summary panel, a week navigator, the habit list and a heat map. Dialog visibility and
 * the habit being edited live in remembered state objects, which are handed whole to the child
 * composables. HabitDialog checks the name, then updates the existing habit or adds a new one, and
 * calls onDone to close.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.ui.ColorSwatches
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.TextInput
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.gallato.tasks.data.Habit
import kotlin.math.roundToInt

@Composable
fun HabitsScreen(store: AgendaStore, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // Read so the screen recomposes whenever the store changes
    @Suppress("UNUSED_EXPRESSION") store.version
    // Any day inside the week being shown. daysOfWeek expands it to the full week. It starts at
    // today, and the Today button resets it.
    val weekAnchor = remember { mutableStateOf(store.today()) }
    // Kept as state objects, not only as delegated vars, because the objects themselves are passed
    // to HabitsPanelContent and HabitsPanel.
    val dialogOpenState = remember { mutableStateOf(false) }
    var dialogOpen by dialogOpenState
    val dialogIdState = remember { mutableStateOf<String?>(null) }
    var dialogId by dialogIdState
    // Holds the id of the habit waiting for delete confirmation; null means no confirmation dialog
    // is shown.
    var confirmDelete by remember { mutableStateOf<String?>(null) }

    val habits = store.state.habits
    val week = store.daysOfWeek(weekAnchor.value)

    // Only an explicit true for today's key counts, so a missing entry or a false entry both mean
    // not done.
    val doneToday = habits.count { it.log[store.today()] == true }
    val weekDone = habits.sumOf { h -> week.count { h.log[it] == true } }
    // Each habit has seven possible ticks in a week. For example, 3 habits with 10 ticks gives 10
    // / 21 ≈ 0.48. The empty check returns 0 and avoids dividing by zero.
    val weekRate = if (habits.isEmpty()) 0f else weekDone.toFloat() / (habits.size * 7)
    // maxOfOrNull returns null for an empty list, which falls back to a streak of 0.
    val bestStreak = habits.maxOfOrNull { store.habitStreak(it) } ?: 0

    ScreenScroll {
        Panel(padding = 12.dp, content = HabitsPanelContent(c, doneToday, habits, weekRate, bestStreak, dialogIdState, dialogOpenState))

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = WeekBackAction(store, weekAnchor)) {
                Icon(Icons.Filled.ChevronLeft, "Previous week", tint = c.muted, modifier = Modifier.size(18.dp))
            }
            // Needs week to be non-empty, because first() and last() throw on an empty list.
            Text("${Dates.shortDate(week.first())} – ${Dates.shortDate(week.last())}",
                color = c.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            TextButton(onClick = { weekAnchor.value = store.today() }) { Text("Today", color = c.accent, fontSize = 11.sp) }
            // Moving the anchor seven days lands in the following week; an anchor on a Wednesday
            // becomes the next Wednesday.
            IconButton(onClick = { weekAnchor.value = store.addDays(weekAnchor.value, 7) }) {
                Icon(Icons.Filled.ChevronRight, "Next week", tint = c.muted, modifier = Modifier.size(18.dp))
            }
        }

        if (habits.isEmpty()) {
            // Clears dialogId before opening, so HabitDialog starts in create mode.
            Panel { EmptyBox(Icons.Filled.LocalFireDepartment, "No habits yet", "Add routines you want to repeat daily or weekly.", "New habit") { dialogId = null; dialogOpen = true } }
        } else {
            Panel(title = "Routines", subtitle = "Tap a day to log it", icon = Icons.Filled.LocalFireDepartment) {
                HabitsPanel(habits, c, store, dialogIdState, dialogOpenState, week)
            }
        }

        Panel(title = "Consistency", subtitle = "Last 12 weeks · darker means more habits kept") {
            with(HabitsHeatMap(store, habits, c)) { Content() }
        }
    }

    // Drawn outside ScreenScroll, so the dialog is not part of the scrolled content.
    if (dialogOpen) {
        HabitDialog(store, dialogId, notify) { dialogOpen = false; dialogId = null }
    }
    confirmDelete?.let { hid ->
        val h = habits.find { it.id == hid }
        if (h != null) {
            ConfirmDialog("Delete habit?", "“${h.name}” and its whole history will be removed.",
                ask = store.state.settings.confirmDelete,
                onConfirm = { store.deleteHabit(hid); notify("Habit deleted") },
                onDismiss = { confirmDelete = null })
        }
    }
}

/**
 * A null habitId, or an id that matches no habit, opens the dialog in create mode; otherwise it
 * edits that habit.
 */
@Composable
private fun HabitDialog(store: AgendaStore, habitId: String?, notify: (String) -> Unit, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    val existing = habitId?.let { id -> store.state.habits.find { it.id == id } }
    // Keyed on habitId so that opening the dialog for another habit resets the field to that
    // habit's name instead of keeping the old text.
    var name by remember(habitId) { mutableStateOf(existing?.name ?: "") }
    // A new habit defaults to the first entry of PROJECT_COLORS.
    var color by remember(habitId) { mutableStateOf(existing?.color ?: PROJECT_COLORS[0]) }
    var confirmDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                if (name.trim().isEmpty()) { notify("Give your habit a name"); return@TextButton }
                if (existing != null) {
                    // Only the trimmed name is stored, so " Read " is saved as "Read". Names that
                    // are empty or only whitespace are rejected before this point.
                    store.updateHabit(existing.id) { this.name = name.trim(); this.color = color }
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
                // Deleting is offered only when editing an existing habit.
                if (existing != null) {
                    IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "Delete", tint = c.muted, modifier = Modifier.size(18.dp)) }
                }
                TextButton(onClick = onDone) { Text("Cancel", color = c.muted) }
            }
        },
        title = { Text(if (existing != null) "Edit habit" else "New habit", fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                TextInput(value = name, onValueChange = { name = it }, placeholder = "Habit")
                Text("Colour", color = c.muted, fontSize = 10.sp)
                ColorSwatches(color) { color = it }
                if (existing != null) {
                    // log.size counts every key in the log, including keys whose value is false,
                    // so it can be larger than the number of days actually kept.
                    Text("${existing.log.size} days logged · current streak ${store.habitStreak(existing)} days",
                        color = c.faint, fontSize = 9.5.sp)
                }
            }
        },
        containerColor = c.panel,
    )
    // On confirm, it deletes the habit and then calls onDone, which closes the edit dialog as
    // well.
    if (confirmDelete && existing != null) {
        ConfirmDialog("Delete habit?", "“${existing.name}” and its history will be removed.",
            ask = store.state.settings.confirmDelete,
            onConfirm = { store.deleteHabit(existing.id); onDone() }, onDismiss = { confirmDelete = false })
    }
}
