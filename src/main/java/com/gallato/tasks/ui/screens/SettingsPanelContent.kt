/*
 * Builds two Compose settings panel bodies: one lays out the pomodoro timer numbers, two timer
 * toggles and a notifications switch, and the other shows about text plus the size of the cached
 * state file. Each class keeps its dependencies as constructor fields and exposes Content as a
 * ColumnScope extension, so Content can only be called inside a Column. No state is kept between
 * calls; every value is read when Content composes.
 */
package com.gallato.tasks.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings
import com.gallato.tasks.ui.AgendaColors
import java.io.File

/**
 * Holds the settings snapshot, palette and store used by every control below; each change handler
 * is built from the same settings and store pair.
 */
internal class SettingsPanelContent(
    private val settings: AppSettings,
    private val colors: AgendaColors,
    private val store: AgendaStore
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both boxes take weight 1f, so the row's width minus the 8 dp gap splits into equal
            // halves; the second row repeats this layout.
            Box(Modifier.weight(1f)) {
                NumberSetting("Focus min", settings.pomodoro.focus, PomodoroFocusChange(settings, store))
            }
            Box(Modifier.weight(1f)) {
                NumberSetting("Short min", settings.pomodoro.short, PomodoroShortChange(settings, store))
            }
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.weight(1f)) {
                NumberSetting("Long min", settings.pomodoro.long, PomodoroLongChange(settings, store))
            }
            Box(Modifier.weight(1f)) {
                NumberSetting("Rounds", settings.pomodoro.rounds, PomodoroRoundsChange(settings, store))
            }
        }
        // Each control reads its current value from settings at composition time and gets a new
        // handler instance on every recomposition.
        SwitchRow("Auto-start breaks", settings.pomodoro.autoBreak, AutoBreakChange(settings, store))
        SwitchRow("Sound on completion", settings.pomodoro.sound, SoundChange(settings, store))
        SwitchRow(
            label = "Android notifications",
            checked = settings.notifications,
            onChange = NotificationsChange(settings, store)
        )
        Text(
            text = "If notifications stay silent, allow them for Emit in Android settings.",
            color = colors.faint,
            fontSize = 9.sp
        )
    }
}

/**
 * Settings panel content showing the app name, edition and version, a storage note
 * and the size of the locally cached state file.
 */
class SettingsAboutContent(
    private val c: AgendaColors,
    private val context: Context
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Emit · daily work OS",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            color = c.text
        )
        Text(
            "Native Android edition · version 1.4.0",
            fontSize = 10.5.sp,
            color = c.muted
        )
        Text(
            "Your agenda is stored on your Emit account and cached on this device; login is required to use the app. There is no third-party cloud service and no analytics.",
            fontSize = 9.5.sp,
            color = c.faint,
            modifier = Modifier.padding(top = 5.dp)
        )
        // The length is read on every composition; File.length gives 0 for a missing file, and any
        // exception also falls back to 0.
        val size = try { File(context.filesDir, "agenda-state.json").length() } catch (_: Exception) { 0L }
        // Only sizes above 1024 bytes switch to KB, using integer division: 1024 shows "1024 B"
        // and 2500 shows "2 KB".
        Text(
            "State file: " + if (size > 1024) "${size / 1024} KB" else "${size} B",
            fontSize = 9.sp,
            color = c.faint,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
