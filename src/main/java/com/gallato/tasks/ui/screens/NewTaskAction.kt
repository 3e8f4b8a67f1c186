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
import com.gallato.tasks.data.TaskUtils
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.EmitCheck
import com.gallato.tasks.ui.EmitMonoFamily
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.Route
import com.gallato.tasks.ui.taskColor

/**
 * Shows the tasks in mits as cards, or an empty state when there are none. Both the empty-state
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
            onAction = { mitPickerOpen.value = true },
        )
    } else {
        // Cards are 6dp apart, plus the 2dp Spacer inside every card but the last.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            mits.forEachIndexed { i, t ->
                Surface(
                    color = colors.panelAlt, shape = RoundedCornerShape(9.dp),
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    Row(Modifier.fillMaxWidth().padding(11.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The check toggles through store by id; t itself is left unchanged.
                        EmitCheck(t.completed) { store.toggleTask(t.id) }
                        Column(Modifier.weight(1f).clip(RoundedCornerShape(2.dp)).clickable { onOpenTask(t.id) }) {
                            Text(t.title, color = colors.textPrimary, fontSize = 13.sp)
                            // category-colored meta line
                            val meta = buildAnnotatedString {
                                pushStyle(SpanStyle(fontFamily = EmitMonoFamily))
                                // ?.let appends nothing when taskMeta returns null.
                                withStyle(SpanStyle(color = colors.textMuted)) { TaskUtils.taskMeta(t)?.let { append(it) } }
                                // The category tag is shown only when categoryId is set and
                                // taskMeta(t) is empty, falling back to "task" for a null tag.
                                if (t.categoryId != null && TaskUtils.taskMeta(t).isEmpty()) {
                                    withStyle(SpanStyle(color = taskColor(t, colors))) { append(t.tag ?: "task") }
                                }
                                pop()
                            }
                            Text(meta)
                        }
                        // The timer is started before navigating to Route.FOCUS.
                        Box(Modifier.height(22.dp).clip(RoundedCornerShape(5.dp)).background(colors.panelRaised).border(1.dp, colors.border, RoundedCornerShape(5.dp)).padding(horizontal = 8.dp).clickable { store.startTimer(t.id); onGo(Route.FOCUS) },
                            contentAlignment = Alignment.Center) { Text("focus", fontFamily = EmitMonoFamily, fontSize = 11.sp, color = colors.textSecondary) }
                    }
                    if (i != mits.lastIndex) Spacer(Modifier.height(2.dp))
                }
            }
            // This limit matches the "up to three" in the empty state. With two tasks the button
            // shows, and with three or more it is hidden.
            if (mits.size < 3) {
                TextButton(onClick = { mitPickerOpen.value = true }) { Text("+ pick more top tasks", color = colors.textSecondary, fontSize = 12.sp) }
            }
        }
    }
}
