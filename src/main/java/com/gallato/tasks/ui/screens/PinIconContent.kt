/*
 * Composable lambda that draws a small push-pin icon whose label and tint follow the memo's pinned
 * flag.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallato.tasks.data.Memo
import com.gallato.tasks.ui.AgendaColors

internal class PinIconContent(
    private val memo: Memo,
    private val colors: AgendaColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Filled.PushPin,
            contentDescription = if (memo.pinned) "Unpin" else "Pin",
            modifier = Modifier.size(14.dp),
            tint = if (memo.pinned) colors.warning else colors.faint,
        )
    }
}
