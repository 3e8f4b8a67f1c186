/*
 * Renders the delete icon for a session, built once with its colors and drawn by calling the
 * object like a composable function.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallato.tasks.ui.AgendaColors

internal class FocusScreenDeleteIcon(
    private val c: AgendaColors,
) {
    @Composable
    operator fun invoke() {
        // Shown at 14 dp with the faint tint; contentDescription gives screen readers a label
        // because the icon has no text.
        Icon(
            Icons.Filled.Delete,
            contentDescription = "Delete session",
            modifier = Modifier.size(14.dp),
            tint = c.faint,
        )
    }
}
