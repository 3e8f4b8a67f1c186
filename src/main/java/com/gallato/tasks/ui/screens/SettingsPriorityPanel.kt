/*
 * Lays out six numeric priority settings as two rows of three equal-width fields, each showing its
 * current value from settings.priority and given a change object built from the same settings and
 * store. The invoke operator renders this grid, so an instance can be called like a composable
 * function.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings

class SettingsPriorityPanel(
    private val settings: AppSettings,
    private val store: AgendaStore,
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // Each Box has weight 1f, so the three fields split the row width evenly after the two
        // 8.dp gaps; weight resolves through the enclosing Row's scope.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) { NumberSetting("Level", settings.priority.level, PriorityLevelChanged(settings, store)) }
            Box(modifier = Modifier.weight(1f)) { NumberSetting("Deadline", settings.priority.deadline, PriorityDeadlineChanged(settings, store)) }
            Box(modifier = Modifier.weight(1f)) { NumberSetting("Age", settings.priority.age, PriorityAgeChanged(settings, store)) }
        }
        // The 8.dp top padding matches the horizontal spacing between fields.
        Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) { NumberSetting("Goal", settings.priority.goal, PriorityGoalChanged(settings, store)) }
            Box(modifier = Modifier.weight(1f)) { NumberSetting("Unblocks", settings.priority.unblocks, PriorityUnblocksChanged(settings, store)) }
            Box(modifier = Modifier.weight(1f)) { NumberSetting("Quick win", settings.priority.quickwin, PriorityQuickwinChanged(settings, store)) }
        }
    }
}
