/*
 * Builds the Focus tab from an AgendaStore: a Pomodoro panel showing the store's timer settings,
 * four stat tiles for today's focus sessions, a list of today's sessions, and this week's focus
 * minutes per project drawn as proportional bars. Everything shown is recomputed from the store on
 * each composition. A single boolean state decides whether the Log time dialog is open. The
 * Pomodoro action button and the sessions panel both get that state object so they can open the
 * dialog. LogTimeDialog writes a new focus session through store.addSession and closes itself
 * through its onDone callback.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.DateField
import com.gallato.tasks.ui.DropdownField
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ProgressLine
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.StatTile
import com.gallato.tasks.ui.TextInput
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Divider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import com.gallato.tasks.data.Session
import com.gallato.tasks.data.TimerState
import kotlin.math.roundToInt

// ── Focus ────────────────────────────────────────────────────────────────────

@Composable
fun FocusScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // The value is read and thrown away; only the read itself is kept, and the figures below all
    // come straight from the store after it.
    store.version
    val timer = store.timer
    val today = store.today()
    // Reverses whatever order sessionsOn returns; the same reversed list feeds the session count
    // in the subtitle and the sessions panel.
    val sessions = store.sessionsOn(today).reversed()
    val focusSessions = sessions.filter { it.kind == "focus" }
    val total = focusSessions.sumOf { it.minutes }
    // With no focus sessions today, maxOfOrNull gives null and the Longest tile shows 0 minutes.
    val longest = focusSessions.maxOfOrNull { it.minutes } ?: 0
    val byProject = store.focusByProject(store.startOfWeek(today), today)
    // The floor of 1 keeps the bar division below from dividing by zero. With projects at 30 and
    // 90 minutes the total is 120, so the bars fill 0.25 and 0.75.
    val projectTotal = byProject.values.sum().coerceAtLeast(1)
    val modes = listOf("focus" to "Focus", "short" to "Short break", "long" to "Long break")
    // The MutableState object is kept and also delegated. The object can then be passed to helpers
    // that set it, while logTimeOpen reads and clears it here.
    val logTimeOpenState = remember { mutableStateOf(false) }
    var logTimeOpen by logTimeOpenState

    ScreenScroll {
        Panel(
            title = "Pomodoro",
            subtitle = "${store.state.settings.pomodoro.focus}/${store.state.settings.pomodoro.short}/${store.state.settings.pomodoro.long} min · ${store.state.settings.pomodoro.rounds} rounds",
            icon = Icons.Filled.Timer,
            action = {
                TextButton(onClick = FocusScreenShowLogTime(logTimeOpenState)) {
                    Icon(Icons.Filled.Add, null, tint = c.accent, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Log time", color = c.accent, fontSize = 11.sp)
                }
            }
        ) {
            // FocusScreenColumnContent returns something that is invoked with the Panel's content
            // receiver, so its output lands inside this panel.
            FocusScreenColumnContent(timer, c, store, modes, notify, onOpenTask)(this)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            StatTile("Today", Dates.fmtMinutes(total), null, highlight = true, modifier = Modifier.weight(1f))
            StatTile("Sessions", focusSessions.size.toString(), null, modifier = Modifier.weight(1f))
            // Integer division, so 25, 25 and 20 minutes give 70 / 3 = 23. With no sessions the
            // average is set to 0 rather than dividing by zero.
            StatTile("Average", Dates.fmtMinutes(if (focusSessions.isEmpty()) 0 else total / focusSessions.size), null, modifier = Modifier.weight(1f))
            StatTile("Longest", Dates.fmtMinutes(longest), null, modifier = Modifier.weight(1f))
        }

        Panel(
            title = "Today's sessions",
            subtitle = "${sessions.size} logged",
            icon = Icons.Filled.Timer,
        ) {
            FocusSessionsPanel(sessions, logTimeOpenState, c, onOpenTask, store)
        }

        Panel(
            title = "This week by project",
            icon = Icons.Filled.Coffee,
        ) {
            if (byProject.isEmpty()) {
                EmptyBox(Icons.Filled.Coffee, "No focus time recorded this week yet.")
            } else {
                // Projects are listed from most to fewest minutes; entries with equal minutes keep
                // the map's order.
                byProject.entries.sortedByDescending { it.value }.forEach { (pid, mins) ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // A pid that store.project cannot resolve is labelled "No project".
                            // Only the literal pid "none" is drawn in the muted colour.
                            Text(store.project(pid)?.name ?: "No project", fontWeight = FontWeight.Bold, fontSize = 11.5f.sp,
                                color = if (pid == "none") c.muted else c.text, modifier = Modifier.weight(1f))
                            Text(Dates.fmtMinutes(mins), fontSize = 10.5f.sp, color = c.muted)
                        }
                        ProgressLine(mins.toFloat() / projectTotal)
                    }
                }
            }
        }
    }

    // The dialog stays composed while the flag is true; its onDone, called on cancel, dismiss or a
    // successful log, sets the flag back to false.
    if (logTimeOpen) {
        LogTimeDialog(store, notify) { logTimeOpen = false }
    }
}

// Clickable only when a task is attached; otherwise a plain modifier.
internal fun taskClickModifier(taskId: String?, onClick: (String) -> Unit): Modifier {
    // With a null taskId the row gets a bare Modifier, so tapping it does nothing.
    return if (taskId != null) Modifier.clickable { onClick(taskId) } else Modifier
}

@Composable
private fun LogTimeDialog(store: AgendaStore, notify: (String) -> Unit, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    // The empty string stands for General focus. It is turned into a null task id only when the
    // session is saved.
    var taskId by remember { mutableStateOf("") }
    // Minutes are kept as raw text and only parsed when Log time is pressed.
    var minutes by remember { mutableStateOf("25") }
    var date by remember { mutableStateOf(store.today()) }
    // Pressing Log time does nothing and leaves the dialog open unless the minutes parse as an
    // integer of at least 1, so "0" and "abc" are ignored. Entering "45" with no task stores a
    // focus session with a null task id and shows "45m logged". Cancel or dismissing the dialog
    // discards the inputs.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Log time to a task") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(
                    "Add time you already spent — it counts toward the task and the day.",
                    fontSize = 10.5f.sp, color = c.muted,
                )
                // General focus always comes first. Each open task follows with its title cut to
                // 48 characters, keyed by its id.
                DropdownField(
                    label = "Task",
                    value = taskId,
                    options = listOf("" to "General focus") + store.openTasks().map { it.id to it.title.take(48) },
                    onChange = { taskId = it },
                )
                TextInput(value = minutes, onValueChange = { minutes = it }, placeholder = "Minutes",
                    keyboardNumber = true)
                // Clearing the date puts back today's date, so the session is never saved with an
                // empty date.
                DateField("Date", date, { date = it.ifEmpty { store.today() } }, false)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (minutes.toIntOrNull() == null || minutes.toInt() < 1) return@TextButton
                store.addSession(taskId.takeIf { it.isNotEmpty() }, minutes.toInt(), "focus", date)
                notify("${minutes}m logged${if (taskId.isNotEmpty()) " to task" else ""}")
                onDone()
            }) { Text("Log time") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel", color = c.muted) } },
        containerColor = c.panel,
    )
}
