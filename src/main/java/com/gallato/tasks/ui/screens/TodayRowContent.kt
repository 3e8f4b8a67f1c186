package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Route

/**
 * RowScope receiver restricts this to inside a Row; tapping always opens the habits route.
 */
@Composable
internal fun RowScope.TodayRowContent(onGo: (Route) -> Unit, colors: AgendaColors) {
    TextButton(onClick = { onGo(Route.HABITS) }) {
        TodayButtonLabel(colors)
    }
}
