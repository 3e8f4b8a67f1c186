/*
 * Draws the reminders panel inside a caller's column. An empty pending list shows a single hint
 * line; otherwise each reminder gets a row. Each row parses the reminder's `at` string through
 * ReminderScheduler.parseMillis, formats it with Dates as a relative day plus a clock time, and
 * has a button that removes the reminder from the AgendaStore by its id. The function keeps no
 * state of its own, so what it draws depends only on the list the caller passes in.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Reminder
import com.gallato.tasks.notify.ReminderScheduler
import com.gallato.tasks.ui.AgendaColors

/**
 * Content of TodayScreen's reminders panel: a hint when nothing is pending,
 * otherwise one row per pending reminder with its title, due time and a
 * done button.
 */
@Composable
internal fun ColumnScope.TodayScreenPanel(
    pending: List<Reminder>,
    c: AgendaColors,
    store: AgendaStore
) {
    if (pending.isEmpty()) {
        Text(
            "Reminders fire as Android notifications.",
            color = c.faint,
            fontSize = 10.5.sp
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            pending.forEach { r ->
                val ms = ReminderScheduler.parseMillis(r.at)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(c.accent)
                    )
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the text column whatever width the dot and button leave, so
                    // long titles stop at one line instead of pushing the button out of the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            r.title,
                            color = c.text,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        // Falls back to the raw value when it can't be parsed as a time
                        Text(
                            if (ms != null) {
                                "${Dates.relativeDay(Dates.dateFromMillis(ms))} · " +
                                    Dates.timeFromMillis(ms)
                            } else {
                                r.at
                            },
                            color = c.faint,
                            fontSize = 9.5.sp
                        )
                    }
                    // The click deletes the reminder by id in the store; the row goes away only
                    // when the caller recomposes with a pending list that no longer holds it.
                    IconButton(
                        onClick = { store.deleteReminder(r.id) },
                        modifier = Modifier.size(28.dp),
                        content = { RemoveIcon(c) }
                    )
                }
            }
        }
    }
}
