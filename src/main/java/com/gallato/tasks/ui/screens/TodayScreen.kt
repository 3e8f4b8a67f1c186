/*
 * Renders the daily dashboard from an AgendaStore as a scrolling stack of panels: today's
 * progress, overdue tasks, the top-three picks, today's plan and completions, habits, reminders, a
 * daily note, a week bar chart and active goals. TodayScreen rebuilds every list and count from
 * store state on each recomposition, and reads store.version so that store changes trigger a
 * redraw. Buttons either change the store directly (moving overdue tasks, picking a task, adding a
 * reminder, saving the note) or navigate through the onGo and onNewTask callbacks. Two local flags
 * open the MitPicker and ReminderDialog overlays, and each overlay clears its flag through onDone.
 * The daily note lives in local state and is written back once typing pauses.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.Banner
import com.gallato.tasks.ui.DateField
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.Route
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.SearchBox
import com.gallato.tasks.ui.TaskRow
import com.gallato.tasks.ui.TextInput
import com.gallato.tasks.ui.TimeField

import java.time.LocalDateTime
import java.time.LocalTime

import kotlin.math.max

import kotlinx.coroutines.delay

/**
 * Nothing derived here is cached: every list below is refiltered from store state on each
 * recomposition.
 */
@Composable
fun TodayScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onNewTask: () -> Unit,
    onGo: (Route) -> Unit,
) {
    val c = LocalAgendaColors.current
    // Read so that any store change recomposes this screen.
    store.version
    val today = store.today()
    // A task belongs to today when its scheduled date equals today's key, or its due date does if
    // it has no scheduled date. For example, a task scheduled for tomorrow but due today is not
    // counted.
    val allToday = store.state.tasks.filter { (it.scheduled ?: it.due) == today }
    // Any status other than "done" counts as open, so every other status string lands in the plan.
    val open = allToday.filter { it.status != "done" }
    val done = allToday.filter { it.status == "done" }
    // Overdue is taken from all tasks, not just today's, using the store's own isOverdue rule.
    val overdue = store.state.tasks.filter { store.isOverdue(it) }
    val focusMin = store.focusMinutes(today)
    val streak = (store.state.streak?.count ?: 0)
    // The goal is clamped to at least 1, so a setting of 0 or below displays as "/1".
    val goal = max(1, store.state.settings.dailyGoal)
    val doneToday = store.doneOn(today).size
    val mits = store.mitsFor(today)
    val habits = store.state.habits
    val pendingReminders = store.pendingReminders()
    val activeGoals = store.state.goals.filter { it.status == "active" }

    val mitPickerOpen = remember { mutableStateOf(false) }
    var reminderOpen by remember { mutableStateOf(false) }
    // Keyed on today, so when the date key changes the note state is re-read from the store for
    // the new day.
    val note = remember(today) { mutableStateOf(store.getNote(today)) }
    fun saveNote() { if (note.value != store.getNote(today)) store.setNote(today, note.value) }
    // Debounced autosave of the daily note.
    LaunchedEffect(note.value) {
        // Each keystroke changes note, which cancels the running effect and starts a new one.
        // setNote therefore runs only after 500 ms without typing.
        delay(500)
        // The comparison skips the write when nothing changed, for example on first composition
        // where note was just loaded from the store.
        saveNote()
    }
    // Leaving the screen within the half second still saves what was typed.
    DisposableEffect(today) { onDispose { saveNote() } }

    ScreenScroll {
        // Greeting and today's progress
        Panel(padding = 14.dp) {
            // doneToday comes from doneOn (what was completed today), while done.size counts
            // only tasks scheduled or due today. For example, a task due yesterday but
            // finished today raises the first count and not the second.
            TodayPanelContent(c, today, allToday, done, doneToday, goal, focusMin, streak, overdue, store, notify, onNewTask)
        }

        // Overdue banner
        if (overdue.isNotEmpty() && store.state.settings.carryOver) {
            val n = overdue.size
            // Pluralises on the count: n = 1 gives "1 task", n = 3 gives "3 tasks". The action
            // message does the same with the count carryOver returns, giving "1 task moved…" or
            // "3 tasks moved…".
            Banner(
                text = "$n task${if (n == 1) "" else "s"} carried over — older than today and still open.",
                color = c.warning,
                actionLabel = "Move to today",
                onAction = CarryOverAction(store, today, notify),
                secondaryLabel = "Review",
                onSecondary = { onGo(Route.REVIEW) },
            )
        }

        // Top 3
        Panel(
            title = "Top 3 for today",
            subtitle = "${mits.size}/3 picked · the three that would make today a win",
            icon = Icons.Filled.Star,
            action = {
                TextButton(onClick = OpenMitPickerAction(mitPickerOpen), enabled = mits.size < 3) {
                    Text("Pick", color = c.accent)
                }
            },
        ) {
            // The Pick button above is disabled once three tasks are picked, so this list is
            // expected to hold at most three rows.
            TodayPanelContent(mits, mitPickerOpen, c, onOpenTask, store, onGo, today)
        }

        // Today's plan
        Panel(
            title = "Today's plan",
            subtitle = "${open.size} open · ${Dates.fmtMinutes(open.sumOf { it.estimate })} estimated",
            icon = Icons.Filled.Checklist,
        ) {
            Column {
                // The subtitle's estimate sums the estimate field over exactly these open tasks.
                open.forEach { t ->
                    TaskRow(t, store, onOpen = OpenTaskAction(onOpenTask, t))
                }
            }
        }

        // Completed today
        if (done.isNotEmpty() && store.state.settings.showDone) {
            // Shown only when something was completed and the showDone setting is on.
            Panel(
                title = "Completed today · ${done.size}",
                icon = Icons.Filled.Check,
            ) {
                Column {
                    done.forEach { t -> TaskRow(t, store, onOpen = OpenTaskAction(onOpenTask, t)) }
                }
            }
        }

        // Habits
        Panel(
            title = "Habits",
            subtitle = "${habits.count { it.log[today] == true }}/${habits.size} kept today",
            icon = Icons.Filled.LocalFireDepartment,
            action = { TodayRowContent(onGo, c) },
        ) {
            // The subtitle counts a habit as kept only when its log entry for today is true, so a
            // missing entry counts as not kept.
            TodayScreenPanelContent(store, today, habits, onGo, c)
        }

        // Reminders
        Panel(
            title = "Reminders",
            subtitle = if (pendingReminders.isEmpty()) "None pending" else "${pendingReminders.size} pending",
            icon = Icons.Filled.Alarm,
            action = { TextButton(onClick = { reminderOpen = true }) { Text("Add", color = c.accent) } },
        ) {
            TodayScreenPanel(pendingReminders, c, store)
        }

        // Daily note
        Panel(title = "Daily note", icon = Icons.Filled.Note) {
            // Edits only update local state. Persisting is left to the debounced LaunchedEffect
            // above.
            TextInput(
                value = note.value,
                onValueChange = TodayScreenNoteChange(note),
                placeholder = "Write a note for today…",
            )
        }

        // Week strip
        Panel(
            title = "This week",
            icon = Icons.Filled.CalendarMonth,
            action = { TextButton(onClick = { onGo(Route.AGENDA) }) { Text("Open", color = c.accent) } },
        ) {
            WeekStrip(store = store)
        }

        // Goals
        Panel(
            title = "Goals",
            subtitle = "${activeGoals.size} active",
            icon = Icons.Filled.TrackChanges,
            action = { TextButton(onClick = { onGo(Route.GOALS) }) { Text("Open", color = c.accent) } },
        ) {
            Column {
                activeGoals.forEach { g -> Text(g.name, color = c.text, fontSize = 12.sp) }
            }
        }
    }

    // The dialogs are composed outside ScreenScroll and stay up until their onDone resets the
    // matching flag.
    if (mitPickerOpen.value) {
        MitPicker(
            store = store,
            dateKey = today,
            onDone = { mitPickerOpen.value = false },
        )
    }
    if (reminderOpen) {
        ReminderDialog(store = store, notify = notify, onDone = { reminderOpen = false })
    }
}

/**
 * Draws one bar per day returned by daysOfWeek for today. Each bar's height is that day's
 * completion count relative to the busiest day, and today's bar is drawn at full accent opacity.
 */
@Composable
private fun WeekStrip(store: AgendaStore) {
    val c = LocalAgendaColors.current
    val days = store.daysOfWeek(store.today())
    val counts = days.map { store.doneOn(it).size }
    // The maximum is floored at 1, so an all-zero week or an empty day list never divides by zero.
    val maxC = max(1, counts.maxOrNull() ?: 1)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // counts is built from the same days list in the same order, so index i lines up with day
        // d.
        days.forEachIndexed { i, d ->
            val isToday = d == store.today()
            val v = counts[i]
            // For counts of [0, 2, 4], maxC is 4, giving 0.02, 0.5 and 1.0. A count of 1 against a
            // maximum of 20 would be 0.05, but it is raised to 0.12 so small non-zero days stay
            // visible, and zero days still show a sliver.
            val frac = max(v.toFloat() / maxC, if (v > 0) 0.12f else 0.02f)
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // A fixed 44 dp track. The inner bar is aligned to the bottom, so it grows upward
                // as frac rises.
                Box(modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(6.dp)).background(c.track)) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .fillMaxHeight(frac)
                            .clip(RoundedCornerShape(5.dp))
                            .background(
                                if (isToday) c.accent else c.accent.copy(alpha = 0.55f)
                            ),
                    )
                }
                // Label is the first character of the weekday name, looked up by the day-of-week
                // index that Dates.dowOf returns.
                Text(
                    text = com.gallato.tasks.data.Dates.DOW[com.gallato.tasks.data.Dates.dowOf(d)].take(1),
                    color = if (isToday) c.accent else c.faint,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Day-of-month number under the weekday letter.
                Text(com.gallato.tasks.data.Dates.parse(d).dayOfMonth.toString(), color = c.faint, fontSize = 8.sp)
            }
        }
    }
}

/**
 * Offers open tasks not already picked for dateKey, filtered by the search text and ordered with
 * the "due" sort key. Tapping a row picks that task and closes the dialog.
 */
@Composable
private fun MitPicker(store: AgendaStore, dateKey: String, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    var q by remember { mutableStateOf("") }
    // Recomputed on every recomposition, so tasks picked in the store drop out of the list
    // straight away.
    val picked = store.mitsFor(dateKey).map { it.id }.toSet()
    // The search matches title substrings ignoring case: "rep" matches "Weekly Report". A blank
    // query keeps every remaining open task.
    val opts = store.sortTasks(
        store.openTasks().filter { t ->
            !picked.contains(t.id) && (q.isBlank() || t.title.contains(q, ignoreCase = true))
        },
        "due",
    )
    AlertDialog(
        onDismissRequest = onDone,
        containerColor = c.panel,
        title = {
            Text(
                if (dateKey == store.today()) "Pick a focus task" else "Pick a task",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchBox(value = q, onValueChange = { q = it }, placeholder = "Search open tasks…")
                Column(
                    modifier = Modifier.fillMaxWidth().height(300.dp).verticalScroll(rememberScrollState()),
                ) {
                    // The same message appears whether no open tasks remain or the search simply
                    // matches nothing.
                    if (opts.isEmpty()) {
                        Text("No open tasks left.", color = c.muted, fontSize = 11.sp)
                    }
                    opts.forEach { t ->
                        val proj = store.project(t.projectId)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Closing after a single pick means choosing several tasks
                                    // takes reopening the dialog, which the Pick button allows
                                    // until three are chosen.
                                    store.setMit(t.id, true, dateKey)
                                    onDone()
                                }
                                .padding(vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(t.title, color = c.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The detail line joins the relative due day and the project name,
                                // dropping whichever is null. A task with neither gets an empty
                                // line.
                                val bits = listOfNotNull(
                                    t.due?.let { com.gallato.tasks.data.Dates.relativeDay(it) },
                                    proj?.name,
                                ).joinToString(" · ")
                                Text(bits, color = c.faint, fontSize = 9.5.sp)
                            }
                            Text("Pick", color = c.accent, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Done", color = c.accent) } },
    )
}

/**
 * Collects a title, date and time for a new reminder. Save is enabled only for a non-blank title;
 * it passes the title to notify, adds the reminder to the store, then closes.
 */
@Composable
private fun ReminderDialog(store: AgendaStore, notify: (String) -> Unit, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    var title by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(Dates.ymd(LocalDateTime.now().plusMinutes(16).toLocalDate())) }
    // Recomputed on each recomposition, but only its first value seeds the remembered time below.
    // LocalTime wraps at midnight: 23:50 gives 00:06, and the date (16 minutes on too) tomorrow.
    val soon = LocalTime.now().plusMinutes(16)
    // Converted to minutes since midnight. For example, 14:30 plus 16 minutes is 14:46, which is
    // 14 × 60 + 46 = 886 minutes, passed to fromMinutes.
    var time by remember {
        mutableStateOf(
            com.gallato.tasks.data.Dates.fromMinutes(soon.hour * 60 + soon.minute),
        )
    }
    AlertDialog(
        onDismissRequest = onDone,
        containerColor = c.panel,
        title = { Text("New reminder") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextInput(value = title, onValueChange = { title = it }, placeholder = "Remind me to…")
                // Clearing the date falls back to today, so date is never null.
                DateField("Date", date, { date = it ?: store.today() }, false)
                TimeField(label = "Time", value = time, onChange = { time = it })
                Text("Shown as an Android notification.", color = c.faint, fontSize = 9.5.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank(),
                onClick = {
                    notify(title)
                    store.addReminder(title, Dates.millis(date, time))
                    onDone()
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel", color = c.muted) } },
    )
}

/**
 * Buckets the current hour: 0–4 "Still up", 5–11 morning, 12–17 afternoon, 18–23 evening. For
 * example, hour 4 gives "Still up" and hour 12 gives "Good afternoon".
 */
internal fun greeting(): String {
    val h = LocalTime.now().hour
    return when {
        h < 5 -> "Still up"
        h < 12 -> "Good morning"
        h < 18 -> "Good afternoon"
        else -> "Good evening"
    }
}
