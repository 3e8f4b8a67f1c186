/*
 * Renders one task as a Compose row, built from a task, its zero-based position, the agenda store,
 * a date and two navigation callbacks, all fixed when the object is made. invoke() reads these
 * values each time it composes, and its text and colours follow the task's status and fields. Each
 * click target gets a freshly built action object that holds the store, task, date or callback it
 * needs. So the row only sends clicks to those actions and never changes the task itself.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Route

/**
 * One row of today's task list: position badge, title with details,
 * two action buttons and a round done toggle.
 */
internal class TodayTaskRowContent(
    private val colors: AgendaColors,
    private val task: Task,
    private val index: Int,
    private val onOpenTask: (String) -> Unit,
    private val store: AgendaStore,
    private val onGo: (Route) -> Unit,
    private val date: String,
) {
    /**
     * Being an operator, invoke lets callers compose the row as TodayTaskRowContent(...)(), like a
     * plain composable function call.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge shows index + 1, so index is zero-based: the first task, index 0, shows
            // "1".
            Box(
                modifier = Modifier.size(22.dp).clip(CircleShape).background(colors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    (index + 1).toString(),
                    color = colors.accent,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives this column whatever width the fixed-size badge, spacers, buttons
            // and toggle leave. Only this column opens the task, so taps on the buttons or the
            // toggle never open it.
            Column(
                modifier = Modifier.weight(1f).clickable(onClick = OpenTaskAction(task, onOpenTask)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Status is matched against the literal "done". Any other value, including an
                // unknown one, counts as not done and uses the normal text colour.
                Text(
                    task.title,
                    fontWeight = FontWeight.SemiBold,
                    color = if ((task.status != "done")) colors.text else colors.muted,
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops a null time or a missing project name. An estimate of zero
                // or less shows "no estimate". For example, estimate 45, no time and project
                // "Home" gives fmtMinutes(45) joined to "Home" with " · ".
                Text(
                    listOfNotNull(
                        if ((task.estimate > 0)) Dates.fmtMinutes(task.estimate) else "no estimate",
                        task.time,
                        store.project(task.projectId)?.name,
                    ).joinToString(separator = " · "),
                    color = colors.faint,
                    fontSize = 9.5.sp,
                    maxLines = 1,
                )
            }
            IconButton(
                onClick = StartFocusAction(store, task, onGo),
                modifier = Modifier.size(28.dp),
            ) {
                StartFocusIcon(colors)
            }
            // This is the only place the row uses its date field; it passes it to the action along
            // with the store and task.
            IconButton(
                onClick = ClearMitAction(store, task, date),
                modifier = Modifier.size(28.dp),
            ) {
                RemoveIcon(colors)
            }
            // The tap target is the whole 22dp circle. When done it fills with the positive
            // colour; otherwise it stays transparent around the inner disc.
            Box(
                modifier = Modifier.size(22.dp).clip(CircleShape).background(if ((task.status == "done")) colors.positive else Color.Transparent).clickable(onClick = ToggleTaskAction(store, task)),
                contentAlignment = Alignment.Center,
            ) {
                if ((task.status == "done")) {
                    // The check is tinted with the background colour, so it looks cut out of the
                    // positive circle.
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = colors.bg,
                    )
                } else {
                    // A 20dp track-coloured disc inside the 22dp box shows the empty toggle and
                    // leaves a 1dp transparent edge.
                    Box(modifier = Modifier.size(20.dp).clip(CircleShape).background(colors.track))
                }
            }
            // This spacer adds to the row's 2dp end padding, giving 6dp after the toggle.
            Spacer(Modifier.width(4.dp))
        }
    }
}
