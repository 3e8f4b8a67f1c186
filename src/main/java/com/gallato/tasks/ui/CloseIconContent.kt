/*
 * Renders the filled close icon tinted with the muted color from the given AgendaColors.
 */
package com.gallato.tasks.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class CloseIconContent(private val colors: AgendaColors) {
    @Composable operator fun invoke() {
        // The "Close" text is the description read by accessibility services.
        Icon(Icons.Filled.Close, "Close", tint = colors.muted)
    }
}
