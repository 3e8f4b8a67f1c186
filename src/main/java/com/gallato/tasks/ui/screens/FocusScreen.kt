package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Session
import com.gallato.tasks.data.TimerState
import com.gallato.tasks.ui.AgendaRow
import com.gallato.tasks.ui.DateField
import com.gallato.tasks.ui.DropdownField
import com.gallato.tasks.ui.EmptyState
import com.gallato.tasks.ui.GhostButton
import com.gallato.tasks.ui.IconBtn
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.PrimaryButton
import com.gallato.tasks.ui.ProgressBar
import com.gallato.tasks.ui.Radius
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.StatTile
import com.gallato.tasks.ui.TextInput
import kotlin.math.roundToInt

// ── Focus ────────────────────────────────────────────────────────────────────

@Composable
fun FocusScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // The value is discarded; the read is kept so this screen depends on store.version.
    store.version
    val timer = store.timer
    val today = store.today()
    // Reverses the order that sessionsOn returns. The totals don't depend on order; only the list
    // display does.
    val sessions = store.sessionsOn(today).reversed()
    // Only focus sessions feed the tiles; break sessions still appear in the Today's sessions
    // list.
    val focusMinutes = sessions.filter { it.kind == "focus" }
    val total = focusMinutes.sumOf { it.minutes }
    // Zero when there are no focus sessions today.
    val longest = focusMinutes.maxOfOrNull { it.minutes } ?: 0
    val byProject = store.focusByProject(store.startOfWeek(today), today)
    // Floored at 1 so the bar ratios below never divide by zero. With 30 and 90 minutes the total
    // is 120, and the 90-minute project's bar fills 0.75. When the map is empty, no bars are drawn
    // at all.
    val projectTotal = byProject.values.sum().coerceAtLeast(1)
    val modes = listOf("focus" to "Focus", "short" to "Short break", "long" to "Long break")
    var logTimeOpen by remember { mutableStateOf(false) }

    ScreenScroll {
        Panel(
            title = "Pomodoro",
            sub = "${store.state.settings.pomodoro.focus}/${store.state.settings.pomodoro.short}/${store.state.settings.pomodoro.long} min · ${store.state.settings.pomodoro.rounds} rounds",
            icon = Icons.Filled.Timer,
            actions = {
                GhostButton(label = "Log time", icon = Icons.Filled.Add, onClick = { logTimeOpen = true })
            }
        ) {
            if (timer == null) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("No active session", fontSize = 12.5f.sp, fontWeight = FontWeight.Bold, color = c.ink, textAlign = TextAlign.Center)
                    Text(
                        "Start a pomodoro, or log time you already spent — it all feeds your totals.",
                        fontSize = 10.5f.sp, color = c.muted, textAlign = TextAlign.Center,
                    )
                    PrimaryButton(
                        label = "Start focus",
                        icon = Icons.Filled.Timer,
                        onClick = { store.startTimer(notify = notify) },
                    )
                }
            } else {
                // Any phase other than "focus" or "short" is labelled "Long break", matching the
                // else branch of phaseTotal.
                val phaseName = modes.firstOrNull { it.first == timer.phase }?.second ?: "Long break"
                // Settings are in minutes and timer.remaining is in seconds, so the phase length
                // is scaled by 60: 25 becomes 1500.
                val phaseTotal = when (timer.phase) {
                    "focus" -> store.state.settings.pomodoro.focus
                    "short" -> store.state.settings.pomodoro.short
                    else -> store.state.settings.pomodoro.long
                } * 60
                // Elapsed share of the phase as a whole percent. With a 25-minute focus (1500 s)
                // and 375 s remaining, this is (1 - 0.25) * 100 = 75.
                val pct = ((1 - timer.remaining.toFloat() / phaseTotal) * 100).roundToInt()
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The task chip appears only for a non-empty id, so ModularClick always gets a
                    // non-null id here.
                    if (!timer.taskId.isNullOrEmpty()) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(Radius.R))
                                .background(c.elev2)
                                .then(ModularClick(timer.taskId, onOpenTask))
                                .padding(horizontal = 9.dp, vertical = 7.dp),
                        ) {
                            // Falls back to "Task" when the id no longer resolves to a task.
                            Text(
                                "Focus: ${store.task(timer.taskId)?.title ?: "Task"}",
                                fontSize = 10.5f.sp, fontWeight = FontWeight.Bold, color = c.accent2,
                            )
                        }
                    }
                    Text("$phaseName · round ${timer.round}", fontSize = 10.5f.sp, color = c.muted)
                    Text(Dates.fmtClock(timer.remaining),
                        fontSize = 46f.sp, fontWeight = FontWeight.Black,
                        color = c.accent2, lineHeight = 48f.sp)
                    // Built from the rounded pct, so the bar moves in whole-percent steps.
                    ProgressBar(progress = (pct / 100f), showTrack = true, modifier = Modifier.height(9.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (timer.phase == "focus") {
                            PrimaryButton(
                                label = "Break",
                                icon = Icons.Filled.Coffee,
                                onClick = { store.endFocus(notify = notify, toBreak = true) },
                            )
                            GhostButton(label = "Finish", icon = Icons.Filled.Check, onClick = { store.endFocus(notify = notify) })
                        } else {
                            // Restarts a full-length focus phase, keeping the round, task and
                            // milestone of the current timer. State is assigned directly and then
                            // persisted, so the change is saved.
                            PrimaryButton(
                                label = "Focus again",
                                icon = Icons.Filled.Timer,
                                onClick = {
                                    store.state.timer = TimerState(phase = "focus", remaining = store.state.settings.pomodoro.focus * 60,
                                        round = timer.round, taskId = timer.taskId, milestoneId = timer.milestoneId)
                                    store.persist("Focus resumed")
                                },
                            )
                        }
                        GhostButton(label = "Stop", icon = Icons.Filled.Pause, onClick = { store.cancelTimer(notify = notify) })
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            StatTile("Today", Dates.fmtMinutes(total), null, highlight = true, modifier = Modifier.weight(1f))
            StatTile("Sessions", focusMinutes.size.toString(), null, modifier = Modifier.weight(1f))
            // Integer division truncates: 25 + 30 + 40 = 95 minutes over 3 sessions shows 31. The
            // empty check avoids dividing by zero.
            StatTile("Average", Dates.fmtMinutes(if (focusMinutes.isEmpty()) 0 else total / focusMinutes.size), null, modifier = Modifier.weight(1f))
            StatTile("Longest", Dates.fmtMinutes(longest), null, modifier = Modifier.weight(1f))
        }

        Panel(
            title = "Today's sessions",
            sub = "${sessions.size} logged",
            icon = Icons.Filled.Timer,
        ) {
            if (sessions.isEmpty()) {
                EmptyState("No sessions yet — run a pomodoro or log time above.")
                GhostButton("Log time manually", Icons.Filled.Add) { logTimeOpen = true }
            } else {
                sessions.forEachIndexed { i, s ->
                    AgendaRow(
                        icon = Icons.Filled.Timer,
                        name = if (s.kind == "focus") "Focus" else if (s.kind == "short") "Short break" else "Long break",
                        meta = "${s.at} · ${Dates.fmtMinutes(s.minutes)}",
                        chips = listOf((if (s.kind == "focus") "deep" else "break") to s.kind),
                        actions = {
                            if (!s.taskId.isNullOrEmpty())
                                IconBtn(icon = Icons.Filled.ArrowForward, tip = "Open task") { onOpenTask(s.taskId) }
                        },
                        onClick = if (!s.taskId.isNullOrEmpty()) { { onOpenTask(s.taskId) } } else null,
                    )
                    // Dividers go only between rows, never after the last one.
                    if (i < sessions.size - 1) Divider()
                }
            }
        }

        Panel(
            title = "This week by project",
            icon = Icons.Filled.Coffee,
        ) {
            if (byProject.isEmpty()) {
                EmptyState("No focus time recorded this week yet.")
            } else {
                // Largest project first.
                byProject.entries.sortedByDescending { it.value }.forEach { (pid, mins) ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(store.projectName(pid), fontWeight = FontWeight.Bold, fontSize = 11.5f.sp,
                                color = if (pid == "NONE") c.muted else c.ink, modifier = Modifier.weight(1f))
                            Text(Dates.fmtMinutes(mins), fontSize = 10.5f.sp, color = c.muted)
                        }
                        ProgressBar(progress = mins.toFloat() / projectTotal)
                    }
                }
            }
        }
    }

    if (logTimeOpen) {
        LogTimeDialog(store, notify) { logTimeOpen = false }
    }
}

// Clickable only when a task is attached; otherwise a plain modifier.
private fun ModularClick(taskId: String?, onClick: (String) -> Unit): Modifier {
    // Without a task id, no click handler is attached, so the box is not clickable.
    return if (taskId != null) Modifier.clickable { onClick(taskId) } else Modifier
}

@Composable
private fun LogTimeDialog(store: AgendaStore, notify: (String) -> Unit, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    // An empty id means general focus. It is saved as a null taskId when the session is logged.
    var taskId by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("25") }
    // Starts on today, and later edits persist only while the dialog stays open.
    var date by remember { mutableStateOf(store.today()) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Log time to a task") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(
                    "Add time you already spent — it counts toward the task and the day.",
                    fontSize = 10.5f.sp, color = c.muted,
                )
                // Titles are cut to 48 characters in the list. The first entry, "", stands for
                // general focus.
                DropdownField(
                    label = "Task",
                    value = taskId,
                    options = listOf("" to "General focus") + store.openTasks().map { it.id to it.title.take(48) },
                    onSelect = { taskId = it },
                )
                TextInput(label = "Minutes", value = minutes, numeric = true,
                    onChange = { minutes = it })
                // Clearing the date resets it to today, so a session is never logged without a
                // date.
                DateField("Date", date, { date = it.ifEmpty { store.today() } }, false)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (minutes.toIntOrNull() == null || minutes.toInt() < 1) return@TextButton
                val s = Session(kind = "focus", minutes = minutes.toInt(), at = Dates.nowTime(),
                    taskId = taskId.takeIf { it.isNotEmpty() }, endedAt = null)
                store.logManualSession(s, date)
                notify("${minutes}m logged${if (taskId.isNotEmpty()) " to task" else ""}")
                onDone()
            }) { Text("Log time") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel", color = c.muted) } },
        containerColor = c.panel,
    )
}
