package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings
import com.gallato.tasks.ui.AgendaColors

internal class SettingsPanelContent(
    private val settings: AppSettings,
    private val colors: AgendaColors,
    private val store: AgendaStore
) {
    /**
     * Extension on ColumnScope, so the rows and switches stack in the caller's Column; call it
     * only inside one.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row in half, keeping both number fields the same width
            // whatever their labels.
            Box(Modifier.weight(1f)) {
                NumberSetting("Focus min", settings.pomodoro.focus, FocusMinChange(settings, store))
            }
            Box(Modifier.weight(1f)) {
                NumberSetting("Short min", settings.pomodoro.short, ShortMinChange(settings, store))
            }
        }
        // Top padding matches the 8.dp horizontal gap, so the four number fields sit on an even
        // grid.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.weight(1f)) {
                NumberSetting("Long min", settings.pomodoro.long, LongMinChange(settings, store))
            }
            Box(Modifier.weight(1f)) {
                NumberSetting("Rounds", settings.pomodoro.rounds, RoundsChange(settings, store))
            }
        }
        SwitchRow("Auto-start breaks", settings.pomodoro.autoBreak, AutoBreakChange(settings, store))
        SwitchRow("Sound on completion", settings.pomodoro.sound, SoundChange(settings, store))
        SwitchRow(
            label = "Android notifications",
            checked = settings.notifications,
            change = NotificationsChange(settings, store)
        )
        // The switch shows only the app's own flag; Android can still block notifications, hence
        // this hint.
        Text(
            text = "If notifications stay silent, allow them for Emit in Android settings.",
            color = colors.faint,
            fontSize = 9.sp
        )
    }
}
