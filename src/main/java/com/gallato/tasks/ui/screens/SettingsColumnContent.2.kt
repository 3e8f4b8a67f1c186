package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

internal class SettingsColumnContent(
    private val settings: AppSettings,
    private val store: AgendaStore,
) {

    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        // Each switch shows the value read from settings when composed, and its handler sends
        // changes through settingsScreenSet with store rather than writing settings directly.
        SwitchRow(
            label = "Offer carry-over for overdue work",
            value = settings.carryOver,
            onChange = CarryOverChanged(settings, store),
        )
        SwitchRow(
            label = "Show completed tasks",
            value = settings.showDone,
            onChange = ShowDoneChanged(settings, store),
        )
        SwitchRow(
            label = "Confirm destructive actions",
            value = settings.confirmDelete,
            onChange = ConfirmDeleteChanged(settings, store),
        )
    }
}
