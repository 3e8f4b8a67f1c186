package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.ui.AgendaColors

/**
 * ColumnScope receiver, so the rows and footer go straight into the caller's column rather than a
 * wrapper of their own.
 */
@Composable
internal fun ColumnScope.AccountPanelContent(colors: AgendaColors) {
    // List order is the displayed order and sets each step's number.
    val steps = listOf(
        "Run hosted/server.js on a machine you control and open the address it prints.",
        "Create an account here (or sign in with the same one on the PC and the web app).",
        "The first sync merges this phone's agenda into the account instead of replacing it.",
        "After that, edits, focus timers and settings merge in both directions.",
        "Signing out leaves the data on this phone; sign in again to keep syncing.",
    )
    // index is zero-based, so the label adds 1 to start at "1.".
    steps.forEachIndexed { index, step ->
        Row(modifier = Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Fixed label width keeps every step's text starting at the same x.
            Text("${index + 1}.", color = colors.accent, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp))
            // weight(1f) gives the text the rest of the row so long steps wrap.
            Text(step, color = colors.muted, fontSize = 10.5.sp, modifier = Modifier.weight(1f))
        }
    }
    Text("One account can be used on several devices at once; every device merges against the same server copy.", color = colors.faint, fontSize = 9.sp, modifier = Modifier.padding(top = 6.dp))
}
