/*
 * Builds one day's plan for a chosen date. It merges that date's store events with open tasks that
 * have a time and whose scheduled date (or due date when none is scheduled) matches. The merged
 * items are sorted by start and drawn on a timeline next to summary stats and a list of that day's
 * tasks without a time. The date, the dialog flag and the id of the edited event live in
 * remembered state holders, and the holders themselves are handed to helper content and actions,
 * so those helpers share the same state. EventDialog does all event saving and deleting through
 * the store and closes itself through onDone, which clears both dialog values.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardDoubleArrowLeft
import androidx.compose.material.icons.filled.KeyboardDoubleArrowRight
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaEvent
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.EVENT_KINDS
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.InfoChip
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.StatTile
import com.gallato.tasks.ui.TextInput
import com.gallato.tasks.ui.TimeField
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ScheduleSend
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.Pill

/**
 * The single day plan: fixed events and time-blocked tasks together, on one
 * timeline.
 */
@Composable
fun AgendaScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
) {
    val c = LocalAgendaColors.current
    // read so the screen recomposes whenever the store changes
    store.version
    // The date starts at store.today() and is remembered without a key, so it survives
    // recomposition until something writes a new date.
    val refState = remember { mutableStateOf(store.today()) }
    var ref by refState
    // Each value is kept as a holder plus a delegate: the holder can be passed to helpers, and the
    // delegate gives plain reads and writes here.
    val eventOpenState = remember { mutableStateOf(false) }
    var eventOpen by eventOpenState
    val editingEventIdState = remember { mutableStateOf<String?>(null) }
    var editingEventId by editingEventIdState

    val days = store.daysOfWeek(ref)
    val events = store.eventsOn(ref)
    val timedTasks = store.state.tasks.filter {
        (it.scheduled ?: it.due) == ref && it.time != null && it.status != "done"
    }
    // The last DayItem argument is true for events and false for tasks, and tasks get the kind
    // "task".
    val items = buildList {
        events.forEach { add(DayItem(it.id, it.title, it.start, it.end, it.kind, true)) }
        timedTasks.forEach {
            // Both fallbacks describe 09:00 (540 = 9 × 60). For a task at "14:00" (840 minutes)
            // whose blockMinutes is 45, the end is built from 885 minutes.
            val start = it.time ?: "09:00"
            add(DayItem(it.id, it.title, start,
                Dates.fromMinutes((Dates.toMinutes(it.time) ?: 540) + store.blockMinutes(it)),
                "task", false))
        }
    }.sortedBy { it.start }
    // Each item counts end minus start. An unparseable time counts as 0, and a negative span is
    // clamped to 0, so 09:00–10:30 adds 90 and an end before its start adds nothing. Overlapping
    // items are each counted in full.
    val plannedMinutes = items.sumOf { ((Dates.toMinutes(it.end) ?: 0) - (Dates.toMinutes(it.start) ?: 0)).coerceAtLeast(0) }
    // The date rule matches the timed list, but done tasks are not filtered out here.
    val untimed = store.state.tasks.filter { (it.scheduled ?: it.due) == ref && it.time == null }

    ScreenScroll {
        // day picker
        Panel(padding = 10.dp) {
            // The label names both amounts only when more is planned than fits. For example, 300
            // planned against 240 feasible shows both numbers; otherwise only the total is shown.
            val predictions = store.schedule(ref, 3)
            val totalMinutes = predictions.totalMinutes
            val feasibleMinutes = predictions.feasibleMinutes
            val label = if (totalMinutes > feasibleMinutes) {
                "${Dates.fmtMinutes(totalMinutes)} planned, ${Dates.fmtMinutes(feasibleMinutes)} fits"
            } else {
                "${Dates.fmtMinutes(totalMinutes)} of work planned"
            }
            // Content runs with the panel object as receiver and gets the date holder, not a copy
            // of the date.
            with(AgendaPanelContent(store, refState, c, days)) { Content() }
            // predictor line
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Icon(Icons.Filled.TrendingUp, null, tint = c.accent, modifier = Modifier.size(14.dp))
                Text(label, color = c.muted, fontSize = 10.5.sp, lineHeight = 15.sp)
                Spacer(Modifier.weight(1f))
                // The "Today" link appears only when another day is shown, and tapping it jumps
                // back.
                if (ref != store.today()) {
                    Text("Today", color = c.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { ref = store.today() })
                }
                // Going back a week is handled by a separate action object built on the same date
                // holder. Going forward is an inline seven-day step.
                IconButton(onClick = WeekBackAction(store, refState), modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.KeyboardDoubleArrowLeft, "Previous week", tint = c.muted, modifier = Modifier.size(16.dp))
                }
                IconButton(onClick = { ref = store.addDays(ref, 7) }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.KeyboardDoubleArrowRight, "Next week", tint = c.muted, modifier = Modifier.size(16.dp))
                }
            }
        }

        // topline stats
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Blocks counts events plus timed tasks. Open tasks comes from the whole store and
            // does not depend on ref.
            StatTile("Blocks", "${items.size}", null, modifier = Modifier.weight(1f))
            StatTile("Planned", Dates.fmtMinutes(plannedMinutes), null, modifier = Modifier.weight(1f))
            StatTile("Untimed", "${untimed.size}", null, modifier = Modifier.weight(1f))
            StatTile("Open tasks", "${store.openTasks().size}", null, modifier = Modifier.weight(1f))
        }

        // day timeline
        Panel(
            title = "Day timeline",
            icon = Icons.Filled.CalendarMonth,
            subtitle = "${Dates.fmtLong(ref)}",
            action = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The edited id is cleared before the dialog opens, so this always starts a new
                // block.
                TextButton(onClick = { editingEventId = null; eventOpen = true }, contentPadding = PaddingValues(horizontal = 8.dp), modifier = Modifier.height(28.dp)) {
                    Icon(Icons.Filled.Add, null, tint = c.warning, modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Block", color = c.warning, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                }
            }
        }) {
            // The dialog holders are passed so the timeline can open an existing event for
            // editing.
            AgendaScreenPanelContent(items, editingEventIdState, eventOpenState, c, onOpenTask)
        }

        // untimed tasks for the day
        if (untimed.isNotEmpty()) {
            Panel(title = "Scheduled today, no time set", subtitle = "${untimed.size} tasks") {
                untimed.forEach { task ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onOpenTask(task.id) }.padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Text(task.title, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurface, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // Underscores in the status become spaces, so "in_progress" shows as "in
                        // progress".
                        InfoChip(task.status.replace("_", " "), MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        OutlinedButton(
            onClick = { editingEventId = null; eventOpen = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(9.dp),
        ) {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(13.dp))
            Spacer(Modifier.width(6.dp))
            Text("New block on ${Dates.fmtLong(ref)}", fontSize = 10.5.sp)
        }
    }

    // The dialog sits outside the scrolling column. Its onDone closes it and also forgets the
    // edited id.
    if (eventOpen) {
        EventDialog(store, editingEventId, ref, notify) { eventOpen = false; editingEventId = null }
    }
}

/**
 * Creates a new block on [date] or edits the event with [eventId]; an existing
 * event can also be deleted from here after a confirmation.
 */
@Composable
private fun EventDialog(
    store: AgendaStore,
    eventId: String?,
    date: String,
    notify: (String) -> Unit,
    onDone: () -> Unit,
) {
    val c = LocalAgendaColors.current
    // An id that matches no event leaves existing null, so the form behaves as a new block.
    val existing = eventId?.let { id -> store.state.events.firstOrNull { it.id == id } }
    // the form is reset whenever a different event is opened
    var title by remember(eventId) { mutableStateOf(existing?.title ?: "") }
    var start by remember(eventId) { mutableStateOf(existing?.start ?: "09:00") }
    var end by remember(eventId) { mutableStateOf(existing?.end ?: "10:00") }
    var kind by remember(eventId) { mutableStateOf(existing?.kind ?: "work") }
    var description by remember(eventId) { mutableStateOf(existing?.description ?: "") }
    // A new block takes the dialog's date, while an existing one keeps its own. The form only
    // displays this date and never changes it.
    var eventDate by remember(eventId) { mutableStateOf(existing?.date ?: date) }
    // Unlike the fields, this flag is not keyed by eventId.
    var confirmDelete by remember { mutableStateOf(false) }

    // A title that is blank after trimming is refused with an "error:" notice and the dialog stays
    // open; a title that passes is saved untrimmed. Notices use a "kind:text" prefix form.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                if (title.trim().isEmpty()) {
                    notify("error:Give the block a title.")
                    return@TextButton
                }
                if (existing != null) store.updateEvent(existing.id) {
                    this.title = title; this.start = start; this.end = end
                    this.kind = kind; this.description = description; this.date = eventDate
                }
                else store.addEvent(AgendaEvent(title = title, date = eventDate, start = start, end = end,
                    kind = kind, description = description))
                notify((if (existing != null) "updated:Block saved." else "created:Block added."))
                onDone()
            }) {
                Text("Save")
            }
        },
        dismissButton = {
            Row {
                // Deleting is offered only when editing an existing event.
                if (existing != null) {
                    IconButton(onClick = { confirmDelete = true }) {
                        EventDeleteIcon(c)
                    }
                }
                TextButton(onClick = onDone) {
                    EventCancelLabel(c)
                }
            }
        },
        title = {
            Text(if (existing != null) "Edit block" else "New block", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                TextInput(title, { title = it }, "What is this block?")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TimeField("Start", start, { start = it }, Modifier.weight(1f))
                    TimeField("End", end, { end = it }, Modifier.weight(1f))
                }
                // Each kind is both the value and, with its first letter capitalised, the label,
                // so "work" shows as "Work".
                ChipsRow(EVENT_KINDS.map { it to it.replaceFirstChar { ch -> ch.uppercase() } }, kind, { kind = it })
                TextInput(description, { description = it }, "Notes", false)
                Text("Block on " + Dates.fmtLong(eventDate), color = c.faint, fontSize = 9.5.sp)
            }
        },
        containerColor = c.panel,
    )

    // Confirming deletes the event and closes the whole editor. Dismissing only hides the
    // confirmation and returns to the form. The store setting is passed through as ask.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            "Delete block?",
            "\u201c${existing.title}\u201d will be removed from the agenda.",
            onConfirm = {
                store.deleteEvent(existing.id)
                onDone()
            },
            onDismiss = { confirmDelete = false },
            ask = store.state.settings.confirmDelete,
        )
    }
}

/**
 * Delete icon for the dialog, tinted with the palette's negative colour.
 */
@Composable
private fun EventDeleteIcon(c: AgendaColors) {
    Icon(Icons.Filled.Delete, "Delete block", tint = c.negative, modifier = Modifier.size(16.dp))
}

/**
 * Cancel label in the muted palette colour.
 */
@Composable
private fun EventCancelLabel(c: AgendaColors) {
    Text("Cancel", color = c.muted, fontSize = 10.5.sp)
}
