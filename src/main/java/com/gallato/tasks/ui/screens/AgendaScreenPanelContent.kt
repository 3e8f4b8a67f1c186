/*
 * Shows the agenda panel body inside a column: an empty-state box offering to add a block, or one
 * row per DayItem. Each row shows its start and end times, a coloured strip picked from the item's
 * kind, the title and a subtitle, and ends with an Edit label for events or a timer icon for timed
 * tasks. Taps never read the two shared MutableState values owned by the caller; they write
 * editingEventId first and then set eventOpen to true to show the event editor, while task rows
 * pass their id to onOpenTask.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.EmptyBox

/**
 * Declared on ColumnScope, so callers can only place it inside a Column.
 */
@Composable
internal fun ColumnScope.AgendaScreenPanelContent(
    items: List<DayItem>,
    editingEventId: MutableState<String?>,
    eventOpen: MutableState<Boolean>,
    colors: AgendaColors,
    onOpenTask: (String) -> Unit,
) {
    if (items.isEmpty()) {
        // Opens the event editor for a new block.
        val onAddBlock: () -> Unit = remember {
            {
                // Clearing the id first makes the editor start a new block; without it, a
                // previously edited id would still be set and that event would reopen.
                editingEventId.value = null
                eventOpen.value = true
            }
        }
        EmptyBox(
            Icons.Filled.CalendarMonth,
            "No blocks or timed tasks",
            "Add a time to a task, or block out part of the day.",
            "Add a block",
            onAddBlock,
        )
    } else {
        // Puts 6 dp between rows, with no space before the first row or after the last.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (item in items) {
                // Events open the editor, timed tasks open the task.
                val onClick: () -> Unit = remember(item, onOpenTask) {
                    {
                        // item.id is the event's id for events and the task's id for timed tasks.
                        if (item.isEvent) {
                            // The id is written before eventOpen so the editor already sees which
                            // event to load when it opens.
                            editingEventId.value = item.id
                            eventOpen.value = true
                        } else {
                            onOpenTask(item.id)
                        }
                    }
                }
                // clip comes before background and clickable so both the fill and the ripple
                // follow the 8 dp rounded corners, and padding comes last so the whole padded area
                // responds to taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.panelAlt)
                        .clickable(onClick = onClick)
                        .padding(horizontal = 9.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 44 dp width keeps titles lined up across rows, whatever the length
                    // of the time strings.
                    Column(modifier = Modifier.width(44.dp)) {
                        Text(
                            text = item.start,
                            color = colors.text,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = item.end,
                            color = colors.faint,
                            fontSize = 8.5.sp,
                        )
                    }
                    // The strip's 999 dp corner radius is far more than half its 3 dp width, so
                    // both ends are fully round. The kind is matched exactly, so a kind such as
                    // "focus" or "Task" falls through to accentDark.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(30.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(
                                when (item.kind) {
                                    "task" -> colors.accent
                                    "break" -> colors.muted
                                    "personal" -> colors.positive
                                    "meeting" -> colors.warning
                                    else -> colors.accentDark
                                },
                            ),
                    )
                    Spacer(modifier = Modifier.width(9.dp))
                    // weight(1f) gives the title column the width left over after the time column,
                    // strip, spacer and trailing marker, so long titles are cut off with an
                    // ellipsis on one line.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = item.title,
                            color = colors.text,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Events show their raw kind string, while timed tasks always show the
                        // same fixed label.
                        Text(
                            text = if (item.isEvent) {
                                item.kind
                            } else {
                                "task block"
                            },
                            color = colors.faint,
                            fontSize = 9.sp,
                        )
                    }
                    // The trailing marker matches what a tap does: Edit for events, a timer for
                    // tasks.
                    if (item.isEvent) {
                        Text(
                            text = "Edit",
                            color = colors.accent,
                            fontSize = 9.5.sp,
                        )
                    } else {
                        // contentDescription is null because the icon only repeats the row's
                        // meaning, so screen readers skip it.
                        Icon(
                            imageVector = Icons.Filled.Timer,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = colors.faint,
                        )
                    }
                }
            }
        }
    }
}
