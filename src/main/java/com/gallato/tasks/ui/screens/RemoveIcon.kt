/*
 * Draws a 14dp close icon tinted with c.faint, labelled "Remove" for accessibility services, for
 * use as the content of a remove control.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallato.tasks.ui.AgendaColors

@Composable
internal fun RemoveIcon(c: AgendaColors) {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Remove",
        modifier = Modifier.size(14.dp),
        tint = c.faint,
    )
}
