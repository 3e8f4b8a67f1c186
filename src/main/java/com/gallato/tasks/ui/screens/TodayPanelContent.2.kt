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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.gallato.tasks.ui.Route
import com.gallato.tasks.ui.taskColor

/**
 * Draws one card per task in list order; an empty list draws nothing. Toggling and timing go
 * through store by task id rather than changing t.
 */
@Composable
internal fun TodayPanel(
    tasks: List<Task>,
    onNewTask: () -> Unit,
    onOpenTask: (String) -> Unit,
    store: AgendaStore,
    onGo: (Route) -> Unit,
    colors: AgendaColors,
) {
    tasks.forEachIndexed { i, t ->
        Surface(
            color = colors.panelAlt, shape = RoundedCornerShape(9.dp),
            border = BorderStroke(1.dp, colors.border), modifier = Modifier.fillMaxWidth(),
        ) {
        Row(Modifier.fillMaxWidth().padding(11.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            EmitCheck(t.completed) { store.toggleTask(t.id) }
            // weight(1f) gives the title column the width left by the check and the focus chip,
            // keeping the chip at the row's end. clip before clickable keeps the ripple inside the
            // rounded corners.
            Column(Modifier.weight(1f).clip(RoundedCornerShape(2.dp)).clickable { onOpenTask(t.id) }) {
                Text(t.title, color = colors.textPrimary, fontSize = 13.sp)
                // category-colored meta line
                val meta = buildAnnotatedString {
                    // The mono font covers both spans below; the pop() at the end closes it.
                    pushStyle(SpanStyle(fontFamily = EmitMonoFamily))
                    withStyle(SpanStyle(color = colors.textMuted)) {
                        val tmeta = TaskUtils.taskMeta(t)
                        if (tmeta != null) append(tmeta)
                    }
                    // The category tag is added only when categoryId is set and taskMeta(t) is
                    // empty.
                    if (t.categoryId != null && TaskUtils.taskMeta(t).isEmpty()) {
                        // A null tag shows as "task", colored by the task's category through
                        // taskColor.
                        withStyle(SpanStyle(color = taskColor(t, colors))) { append(t.tag ?: "task") }
                    }
                    pop()
                }
                Text(meta)
            }
            // The timer is started for this task before navigating, so Route.FOCUS is reached with
            // it already started.
            Box(Modifier.height(22.dp).clip(RoundedCornerShape(5.dp)).background(colors.panelRaised).border(1.dp, colors.border, RoundedCornerShape(5.dp)).padding(horizontal = 8.dp).clickable { store.startTimer(t.id); onGo(Route.FOCUS) },
                contentAlignment = Alignment.Center) { Text("focus", fontFamily = EmitMonoFamily, fontSize = 11.sp, color = colors.textSecondary) }
        }
        // Adds a 2dp gap after every card except the last one.
        if (i != tasks.lastIndex) Spacer(Modifier.height(2.dp))
        }
    }
}
