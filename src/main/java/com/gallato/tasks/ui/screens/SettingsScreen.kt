package com.gallato.tasks.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.ui.BrutalButton
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.TextInput

/**
 * Settings: appearance, week & day, pomodoro, behaviour, priority weights, account, JSON
 * backup/restore and about.
 */
@Composable
fun SettingsScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    account: AccountSync? = null,
    onOpenAccount: () -> Unit = {},
) {
    val c = LocalAgendaColors.current
    // The value is discarded; the read is kept so that a change to the store's version, which
    // settingsSet triggers through touch(), can recompose this screen and re-read the settings
    // below.
    store.version
    val context = LocalContext.current
    val s = store.state.settings
    var confirmReset by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    // Export/import go through the system document picker.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            try {
                // `use` closes the stream even when write throws; the exception then lands in the
                // catch below.
                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(store.exportJson().toByteArray(Charsets.UTF_8))
                }
                notify("Backup saved")
            } catch (e: Exception) {
                notify("Could not write the backup")
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            try {
                // A null stream leaves text null, which reports the file as not a backup rather
                // than as unreadable.
                val text = context.contentResolver.openInputStream(uri)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                // A false result from importJson is treated the same as no text at all.
                if (text != null && store.importJson(text)) notify("Backup imported")
                else notify("That file is not an Agenda backup")
            } catch (e: Exception) {
                notify("Could not read that file")
            }
        }
    }

    ScreenScroll {
        Panel("Appearance", Icons.Filled.Settings) {
            // Each setting is clamped before it is stored; the clamped value flows back as `value`
            // and re-seeds the field.
            NumberSetting("Day-view scroll offset (minutes)", s.dayViewScrollOffset, onChange = { settingsSet(store) { s.dayViewScrollOffset = it.coerceAtLeast(0) } })
        }
        Panel("Week & day", Icons.Filled.Settings) {
            // Kept within 1..7, so typing 9 stores 7.
            NumberSetting("Work days per week", s.workDaysPerWeek, onChange = { settingsSet(store) { s.workDaysPerWeek = it.coerceIn(1, 7) } })
            NumberSetting("Schedule window before now (minutes)", s.scheduleWindowBeforeNow, onChange = { settingsSet(store) { s.scheduleWindowBeforeNow = it.coerceAtLeast(0) } })
        }
        Panel("Pomodoro", Icons.Filled.Settings) {
            // Pomodoro lengths and the interval are at least 1, so a typed 0 is stored as 1.
            NumberSetting("Focus (minutes)", s.pomodoroFocusMinutes, onChange = { settingsSet(store) { s.pomodoroFocusMinutes = it.coerceAtLeast(1) } })
            NumberSetting("Short break (minutes)", s.pomodoroBreakMinutes, onChange = { settingsSet(store) { s.pomodoroBreakMinutes = it.coerceAtLeast(1) } })
            NumberSetting("Long break (minutes)", s.pomodoroLongBreakMinutes, onChange = { settingsSet(store) { s.pomodoroLongBreakMinutes = it.coerceAtLeast(1) } })
            NumberSetting("Long break every (sessions)", s.pomodoroLongBreakInterval, onChange = { settingsSet(store) { s.pomodoroLongBreakInterval = it.coerceAtLeast(1) } })
        }
        Panel("Behaviour", Icons.Filled.Settings) {
            SwitchRow("Route snoozed tasks", s.routeSnoozedToTomorrow, { v -> settingsSet(store) { s.routeSnoozedToTomorrow = v } })
            SwitchRow("Show completed tasks", s.showFinished, { v -> settingsSet(store) { s.showFinished = v } })
            // Kept within 0..30 days.
            NumberSetting("Show finished for (days)", s.showFinishedDuration, onChange = { settingsSet(store) { s.showFinishedDuration = it.coerceIn(0, 30) } })
        }
        Panel("Priority weights", Icons.Filled.Settings) {
            Text(
                "Just the starting point. The priority tool re-balances these to your own choices over time, so changing one here is undone by the next run.",
                fontSize = 12.sp,
            )
            // Each pair is a weight key and its label; the keys are used as they stand to read and
            // write priorityWeights.
            listOf(
                "more" to "Postpone count", "wd" to "Work days left", "pe" to "Planning energy",
                "ap" to "Appetite", "de" to "Deep energy", "dw" to "Deep work", "im" to "Importance",
                "ur" to "Urgency", "hi" to "Hidden time",
            ).forEach { (key, label) ->
                NumberSetting(
                    label,
                    s.priorityWeights[key] ?: DEFAULT_PRIORITY_WEIGHTS[key] ?: 0,
                    onChange = { settingsSet(store) { s.priorityWeights[key] = it.coerceAtLeast(0) } },
                )
            }
        }
        Panel("Account", Icons.Filled.AccountCircle) {
            if (account == null) {
                Text(
                    "This build has no sync server address, so turn on local mode in the Sync panel to run.",
                    color = c.textSecondary,
                    fontSize = 12.sp,
                )
            } else {
                val user = account.user
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when {
                            // A known user wins even if loggedIn is false; loggedIn without a user
                            // reads as not connected.
                            user != null -> "Signed in as ${user.email}"
                            !account.loggedIn -> "Signed out"
                            else -> "Not connected to the sync server"
                        },
                        color = c.text,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = onOpenAccount) { Text("Open") }
                }
            }
        }
        Panel("Data & backup", Icons.Filled.Download) {
            Text(
                "${store.state.tasks.size} tasks, ${store.state.projects.size} projects, " +
                    "${store.state.habits.size} habits, ${store.state.goals.size} goals, " +
                    "${store.state.notes.size} notes.",
                color = c.textSecondary, fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name is only the suggested file name; the user can change it in the picker.
                BrutalButton("Export backup", { exportLauncher.launch("agenda-backup.json") }, color = c.success)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrutalButton("Import backup", { importLauncher.launch(arrayOf("application/json", "*/*")) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrutalButton("Reset to demo day", { confirmReset = true }, color = c.warn)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrutalButton("Clear all data", { confirmClear = true }, color = c.danger)
            }
        }
        Panel("About", Icons.Filled.Settings) {
            Text(
                "Agenda — a local-first agenda with family and team pools. Everything is stored " +
                    "on this phone. The optional account syncs it to a server; turn on local mode " +
                    "below and you can build and run the whole app on your own with no server at " +
                    "all. The pool detective and priority tool are both free of cloud AI and " +
                    "never see your tasks.",
                color = c.textSecondary, fontSize = 12.sp,
            )
        }
    }

    // The dialogs are placed outside ScreenScroll, so they do not scroll with the panels.
    if (confirmReset) {
        ConfirmDialog(
            "Reset to the demo day?",
            "This replaces all current data with the seeded sample day.",
            "Reset",
            onConfirm = { store.resetWithDemo(); notify("Demo day restored") },
            onDismiss = { confirmReset = false },
        )
    }
    // Clearing goes through a confirmation because resetEmpty removes every task, project, habit,
    // goal and note.
    if (confirmClear) {
        ConfirmDialog(
            "Clear all data?",
            "Every task, project, habit, goal and note on this phone will be removed. " +
                "Export a backup first if you need one.",
            "Clear everything",
            onConfirm = { store.resetEmpty(); notify("All data cleared") },
            onDismiss = { confirmClear = false },
        )
    }
}

/**
 * Apply a settings change, then [AgendaStore.touch] the store.
 */
private fun settingsSet(store: AgendaStore, block: () -> Unit) {
    // The change is applied before touch() so that anything reacting to the touch already sees the
    // new value.
    block()
    store.touch()
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalAgendaColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    ) {
        Text(label, color = c.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun NumberSetting(label: String, value: Int, onChange: (Int) -> Unit) {
    // Local text state, seeded from `value` and re-seeded whenever `value` changes. Only digits are
    // kept; the number is reported only when the field parses.
    var text by remember(value) { mutableStateOf(value.toString()) }
    TextInput(
        value = text,
        onChange = {
            val digits = it.filter(Char::isDigit)
            text = digits
            digits.toIntOrNull()?.let(onChange)
        },
        label = label,
        numeric = true,
    )
}
