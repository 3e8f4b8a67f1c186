package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AppSettings
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.TimeField

// `set` is the settings screen's update function; every change to settings goes through it.
@Composable
internal fun ColumnScope.SettingsColumnContent(
    colors: AgendaColors,
    settings: AppSettings,
    set: (() -> Unit) -> Unit
) {
    Text("First day of week", fontSize = 10.sp, color = colors.muted)
    // Keys are weekStart as text: "1" is Monday, "0" is Sunday. The picked key is parsed back with
    // toInt, so every key must be numeric. A weekStart other than 0 or 1 highlights no chip.
    ChipsRow(
        entries = listOf("1" to "Monday", "0" to "Sunday"),
        current = settings.weekStart.toString(),
        onPick = { key ->
            set { settings.weekStart = key.toInt() }
        }
    )
    Spacer(Modifier.padding(top = 8.dp))
    // Both fields take weight 1f, so they split the row width equally, with 8dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TimeField(
            label = "Work day starts",
            value = settings.workStart,
            onChange = { value -> set { settings.workStart = value } },
            modifier = Modifier.weight(1f)
        )
        TimeField(
            label = "Work day ends",
            value = settings.workEnd,
            onChange = { value -> set { settings.workEnd = value } },
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.padding(top = 8.dp))
    NumberSetting(
        label = "Daily task goal",
        value = settings.dailyGoal,
        onChange = { value -> set { settings.dailyGoal = value } }
    )
}
