/*
 * Builds the content of an add-another-focus-task control inside a caller's Row: a 14dp add icon,
 * a 4dp gap and an 11sp label, all in c.accent.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.ui.AgendaColors

@Composable
internal fun RowScope.AddFocusTaskContent(c: AgendaColors) {
    // The icon has no content description, so accessibility services read only the text label
    // beside it.
    Icon(
        Icons.Filled.Add,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = c.accent,
    )
    Spacer(Modifier.width(4.dp))
    Text("Add another focus task", color = c.accent, fontSize = 11.sp)
}
