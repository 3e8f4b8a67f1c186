/*
 * Draws a 17dp play icon tinted with c.accent, labelled "Start focus" for accessibility services;
 * it is drawn larger than the 14dp add and remove icons.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallato.tasks.ui.AgendaColors

@Composable
internal fun StartFocusIcon(c: AgendaColors) {
    Icon(
        Icons.Filled.PlayArrow,
        contentDescription = "Start focus",
        modifier = Modifier.size(17.dp),
        tint = c.accent,
    )
}
