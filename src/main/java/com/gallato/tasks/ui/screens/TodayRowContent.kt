package com.gallato.tasks.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Route
import androidx.compose.foundation.layout.RowScope

/**
 * The Habits panel's header action; tapping always opens the habits route.
 */
@Composable
internal fun TodayRowContent(onGo: (Route) -> Unit, colors: AgendaColors) {
    TextButton(onClick = { onGo(Route.HABITS) }) {
        Text("Open", color = colors.accent)
    }
}
