/*
 * Renders today's focus-task panel as either an empty-state box with a picker action, or a spaced
 * column of task rows. The rows are followed by an add button while fewer than three are shown.
 * Each row comes from TodayTaskRowContent, given the colors, the task, its index, the open-task
 * callback, the store, the navigation callback and d. mitPickerOpen is shared state that is only
 * handed on to the two picker actions.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.Route

/**
 * Shows the tasks in mits as rows, or an empty state when there are none. Both the empty-state
 * action and the pick-more button only set mitPickerOpen to true and never set it back to false.
 */
@Composable
internal fun TodayPanelContent(
    mits: List<Task>,
    mitPickerOpen: MutableState<Boolean>,
    colors: AgendaColors,
    onOpenTask: (String) -> Unit,
    store: AgendaStore,
    onGo: (Route) -> Unit,
    d: String,
) {
    if (mits.isEmpty()) {
        EmptyBox(
            icon = Icons.Filled.Star,
            title = "No focus tasks picked",
            subtitle = "Choose up to three tasks that would make today a win.",
            actionLabel = "Pick your top tasks",
            onAction = OpenMitPickerAction(mitPickerOpen),
        )
    } else {
        // Rows are 6dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // i is the zero-based position in mits, so the first row gets 0; the lambda returned
            // for each row is invoked at once so the row is emitted inside this Column.
            mits.forEachIndexed { i, t ->
                TodayTaskRowContent(colors, t, i, onOpenTask, store, onGo, d)()
            }
            // With 2 tasks the add button shows; with 3 or more it is hidden, matching the
            // three-task limit in the empty-state text. A list longer than three still renders
            // every row.
            if (mits.size < 3) {
                TextButton(onClick = OpenMitPickerFromRowAction(mitPickerOpen)) { AddFocusTaskContent(colors) }
            }
        }
    }
}
