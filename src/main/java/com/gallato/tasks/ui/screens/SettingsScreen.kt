/*
 * Builds the settings screen as a scrolling stack of panels that read from and write to one shared
 * AgendaStore, along with small setting widgets that the panel helpers reuse. Most panel bodies
 * are delegated to helper composables that receive the settings object, the colour set and the
 * store. Backup export and import go through two document-picker launchers that report each
 * outcome through notify. Reset and clear are gated by two boolean flags, and each flag shows a
 * confirmation dialog before the store is replaced.
 */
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
import androidx.compose.material3.OutlinedButton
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
    onOpenAccount: () -> Unit = EmptySettingsAction,
) {
    val c = LocalAgendaColors.current
    // The value is discarded; only the read itself takes place here, during composition.
    store.version
    val context = LocalContext.current
    val s = store.state.settings
    // These are plain remember flags, so they last across recompositions of this screen. Setting
    // one to true composes its dialog after the scroll content.
    var confirmReset by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    // Export/import go through the system document picker.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            try {
                // The JSON is encoded as UTF-8 bytes, and use closes the stream after the write.
                // An exception thrown while opening or writing skips the success message and shows
                // the failure message instead.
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
                // If the stream is null, text is null too. That case and a false result from
                // importJson both show the "not an Agenda backup" message. Only an exception while
                // reading shows "Could not read that file".
                val text = context.contentResolver.openInputStream(uri)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                if (text != null && store.importJson(text)) notify("Backup imported")
                else notify("That file is not an Agenda backup")
            } catch (e: Exception) {
                notify("Could not read that file")
            }
        }
    }

    ScreenScroll {
        Panel(title = "Appearance", icon = Icons.Filled.Settings) {
            SettingsThemeRow(s, c, store)
        }
        Panel(title = "Week & day", icon = Icons.Filled.Settings) {
            // This call takes three arguments (c, s, store), while the Behaviour panel below calls
            // a two-argument SettingsColumnContent, so the two panels use different overloads.
            SettingsColumnContent(c, s, store)
        }
        Panel(title = "Pomodoro", icon = Icons.Filled.Settings) {
            with(SettingsPanelContent(s, c, store)) { Content() }
        }
        Panel(title = "Behaviour", icon = Icons.Filled.Settings) {
            // The returned value is invoked with the panel's receiver passed as its argument.
            SettingsColumnContent(s, store)(this)
        }
        Panel(title = "Priority weights", icon = Icons.Filled.Settings) {
            SettingsPriorityPanel(s, store)(this)
        }
        Panel(title = "Account", icon = Icons.Filled.AccountCircle) {
            if (account == null) {
                Text(
                    "This build has no sync server address, so turn on local mode in the Sync panel to run.",
                    color = c.muted,
                    fontSize = 12.sp,
                )
            } else {
                // ifBlank turns an empty or whitespace-only email into null, so the when below
                // treats it as having no user. For example, email "  " with signedIn true reads
                // "Not connected to the sync server".
                val user = account.email.ifBlank { null }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when {
                            // A known user wins even if signedIn is false; signedIn without a user
                            // reads as not connected.
                            user != null -> "Signed in as $user"
                            !account.signedIn -> "Signed out"
                            else -> "Not connected to the sync server"
                        },
                        color = c.text,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Like the panel helpers, AccountButtonContent returns something that is
                    // invoked with the Row's scope to draw the button label.
                    Button(onClick = onOpenAccount) { AccountButtonContent(account)(this) }
                }
            }
        }
        Panel(title = "Data & backup", icon = Icons.Filled.Download) {
            // The counts are read from store.state at composition, so they show the store as of
            // the latest recomposition.
            Text(
                "${store.state.tasks.size} tasks, ${store.state.projects.size} projects, " +
                    "${store.state.habits.size} habits, ${store.state.goals.size} goals, " +
                    "${store.state.notes.size} notes.",
                color = c.muted, fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The string is the file name suggested to the picker; the user can change it
                // before saving.
                OutlinedButton({ exportLauncher.launch("agenda-backup.json") }) { Text("Export backup", color = c.positive) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ importLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("Import backup") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ confirmReset = true }) { Text("Reset to demo day", color = c.warning) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ confirmClear = true }) { Text("Clear all data", color = c.negative) }
            }
        }
        Panel(title = "About", icon = Icons.Filled.Settings) {
            with(SettingsAboutContent(c, context)) { Content() }
        }
    }

    if (confirmReset) {
        ConfirmDialog(
            "Reset to the demo day?",
            "This replaces all current data with the seeded sample day.",
            "Reset",
            onConfirm = { store.resetWithDemo(); notify("Demo day restored") },
            onDismiss = { confirmReset = false },
        )
    }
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
internal fun settingsSet(store: AgendaStore, block: () -> Unit) {
    // The block runs before touch, so the store is touched only after the change has been applied.
    // If block throws, touch is not called.
    block()
    store.touch()
}

/**
 * Stateless switch row: the caller owns checked and must feed the new value back through onChange.
 * weight(1f) gives the label all the width the switch does not use.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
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
internal fun NumberSetting(label: String, value: Int, onChange: (Int) -> Unit) {
    // Local text state, seeded from `value` and re-seeded whenever `value` changes. Only digits are
    // kept; the number is reported only when the field parses.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Each edit first drops non-digits, so typing "12a" keeps "12" and reports 12. Clearing the
    // field keeps "" and reports nothing, so the caller's value stays at its last number.
    // "9999999999" is kept as text but never reported, because toIntOrNull returns null past the
    // Int range. Typing "007" reports 7; the text is re-seeded to "7" only if value then changes,
    // and stays "007" if value was already 7.
    TextInput(
        value = text,
        onValueChange = {
            val digits = it.filter(Char::isDigit)
            text = digits
            digits.toIntOrNull()?.let(onChange)
        },
        placeholder = label,
        keyboardNumber = true,
    )
}
