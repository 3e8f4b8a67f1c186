/*
 * Shows a list of timer sessions, or an empty placeholder when there are none. The placeholder's
 * action sets the shared logTimeOpen flag to true. Each session row shows its start time, a title
 * looked up through the store, the session kind and the formatted minutes. Each row also has two
 * buttons that change the store directly.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Session
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.EmptyBox

@Composable
internal fun ColumnScope.FocusSessionsPanel(
    sessions: List<Session>,
    logTimeOpen: MutableState<Boolean>,
    colors: AgendaColors,
    onOpenTask: (String) -> Unit,
    store: AgendaStore
) {
    if (sessions.isEmpty()) {
        // remember keeps one lambda across recompositions, so the placeholder's action is not
        // rebuilt each time.
        EmptyBox(Icons.Filled.Timer, "No sessions yet", "Start the timer and sessions will be credited to their task.", "Log time", remember { { logTimeOpen.value = true } })
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows have no keys, so Compose matches them to sessions by their position in the
            // list.
            sessions.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Takes the hour and minute after the first "T"; for example, "…T09:30:15"
                    // gives "09:30". A value without "T", or with nothing after it, shows "--:--".
                    val time = s.startedAt.substringAfter("T", "").take(5).ifBlank { "--:--" }
                    Text(time, modifier = Modifier.width(40.dp), color = colors.faint, fontSize = 9.5.sp)
                    // weight(1f) gives the title column all leftover width, so the other parts
                    // keep their fixed sizes.
                    Column(modifier = Modifier.weight(1f)) {
                        // A break always reads "Break". A session with a null taskId, or one whose
                        // task the store cannot find, reads "General focus".
                        val title = if (s.kind == "break") "Break" else s.taskId?.let { store.task(it)?.title } ?: "General focus"
                        // The forwarder is made again only when onOpenTask changes;
                        // taskClickModifier decides from taskId whether the title reacts to taps.
                        Text(
                            title,
                            color = if (s.kind == "break") colors.faint else colors.text,
                            fontSize = 11.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = taskClickModifier(s.taskId, remember(onOpenTask) { FocusScreenOpenTaskForwarder(onOpenTask) })
                        )
                        Text(s.kind, color = colors.faint, fontSize = 8.5.sp)
                    }
                    Text(Dates.fmtMinutes(s.minutes), color = colors.text, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    // Each tap asks the store for five minutes less than the row shows; for
                    // example, 25 becomes 20.
                    IconButton(onClick = { store.adjustSession(s.id, s.minutes - 5) }, modifier = Modifier.size(28.dp)) { Icon(Icons.Filled.Tune, "Edit session", tint = colors.muted, modifier = Modifier.size(12.dp)) }
                    IconButton(onClick = FocusScreenDeleteSessionAction(store, s), modifier = Modifier.size(28.dp)) { FocusScreenDeleteIcon(colors)() }
                }
            }
        }
    }
}
