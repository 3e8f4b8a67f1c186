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
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.TimeField

// Every change goes through a handler that runs it in the settings screen's settingsSet with `store`.
@Composable
internal fun ColumnScope.SettingsColumnContent(
    colors: AgendaColors,
    settings: AppSettings,
    store: AgendaStore
) {
    Text("First day of week", fontSize = 10.sp, color = colors.muted)
    // Keys are weekStart as text: "1" is Monday, "0" is Sunday. WeekStartAction parses the picked
    // key back (non-numeric falls back to 1). A weekStart other than 0 or 1 highlights no chip.
    ChipsRow(
        options = listOf("1" to "Monday", "0" to "Sunday"),
        selected = settings.weekStart.toString(),
        onSelect = WeekStartHandler(settings, store)
    )
    Spacer(Modifier.padding(top = 8.dp))
    // Both fields take weight 1f, so they split the row width equally, with 8dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TimeField(
            label = "Work day starts",
            value = settings.workStart,
            onChange = WorkStartHandler(settings, store),
            modifier = Modifier.weight(1f)
        )
        TimeField(
            label = "Work day ends",
            value = settings.workEnd,
            onChange = WorkEndHandler(settings, store),
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.padding(top = 8.dp))
    NumberSetting(
        label = "Daily task goal",
        value = settings.dailyGoal,
        onChange = DailyGoalHandler(settings, store)
    )
}

internal class SettingsColumnContent(
    private val settings: AppSettings,
    private val store: AgendaStore,
) {

    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        // Each switch shows the value read from settings when composed, and its handler sends
        // changes through settingsSet with store rather than writing settings directly.
        SwitchRow(
            label = "Offer carry-over for overdue work",
            checked = settings.carryOver,
            onChange = CarryOverChanged(settings, store),
        )
        SwitchRow(
            label = "Show completed tasks",
            checked = settings.showDone,
            onChange = ShowDoneChanged(settings, store),
        )
        SwitchRow(
            label = "Confirm destructive actions",
            checked = settings.confirmDelete,
            onChange = ConfirmDeleteChanged(settings, store),
        )
    }
}
