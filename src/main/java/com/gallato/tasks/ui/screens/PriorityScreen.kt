/*
 * Builds a screen that scores every open task in the store, sorts the tasks highest score first
 * and shows the ranking in panels, plus a panel for the weights. PriorityScreen computes the
 * ranked list on every composition. PriorityRow draws one entry, and the score function turns a
 * task into a weighted integer. The screen reads store.version so any store change triggers a
 * fresh ranking. The score function reads the weights from the store settings itself, independent
 * of the weights value shown on screen.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.InfoChip
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// ════════════════════════════════════════════════════════════════════
// Priority — weighted ranking
//   score = level·w.level + deadline·w.deadline + age·w.age
//         + quickwin·w.quickwin + unblocks·w.unblocks + goal·w.goal
// ════════════════════════════════════════════════════════════════════

@Composable
fun PriorityScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onFocusTask: (String) -> Unit,
) {
    val c = LocalAgendaColors.current
    // Read so the screen recomposes whenever the store changes
    store.version
    // Used only by the weights panel, since score reads the same settings on its own.
    val weights = store.state.settings.priority
    // Each task is scored once. sortedByDescending is stable, so tasks with equal scores keep the
    // order that openTasks returned.
    val ranked = store.openTasks()
        .map { it to score(store, it) }
        .sortedByDescending { it.second }
    // Null when there are no open tasks, and the top panel receives it that way.
    val topTask = ranked.firstOrNull()
    ScreenScroll {
        Panel(
            title = "Ranked work",
            subtitle = "Priority level, deadline, age, goal links, quick wins and what it unblocks.",
            icon = Icons.Filled.Sort,
            content = columnTopPanelContent(topTask, c, ranked, store, onOpenTask),
        )

        Panel(
            title = "Score weights",
            subtitle = "Adjust the balance in Settings",
            icon = Icons.Filled.Sort,
            content = columnWeightsPanelContent(weights),
        )

        // An empty ranking shows a placeholder instead of the list panel.
        if (ranked.isEmpty()) {
            Panel(content = { EmptyBox(Icons.Filled.Sort, "Nothing to rank", "Open tasks show up here, ranked by score.") })
        } else {
            Panel(
                title = "All open tasks",
                subtitle = "${ranked.size} ranked",
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The index is the 0-based rank position, which PriorityRow shows as
                        // 1-based and uses to highlight the first entry.
                        ranked.forEachIndexed { i, (t, s) ->
                            PriorityRow(store, t, s, i, onOpen = onOpenTaskCallback(onOpenTask, t), onFocus = onFocusTaskCallback(onFocusTask, t))
                        }
                    }
                },
            )
        }
    }
}

@Composable
private fun PriorityRow(
    store: AgendaStore,
    task: Task,
    score: Int,
    index: Int,
    onOpen: () -> Unit,
    onFocus: () -> Unit,
) {
    val c = LocalAgendaColors.current
    val shape = RoundedCornerShape(9.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = c.panelAlt,
        border = BorderStroke(1.dp, c.border),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen() }
                .padding(start = 8.dp, end = 2.dp, top = 7.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only rank 0 gets the accent colors, so exactly one badge stands out.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(if (index == 0) c.accentSoft else c.track),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${index + 1}",
                    color = if (index == 0) c.accent else c.muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    task.title,
                    color = c.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // "high" uses the negative color and any other level except "none" uses
                    // warning. Capitalizing with Locale.ROOT keeps the label the same whatever the
                    // device locale.
                    if (task.priority != "none") {
                        InfoChip(
                            task.priority.replaceFirstChar { it.uppercase(Locale.ROOT) },
                            if (task.priority == "high") c.negative else c.warning,
                        )
                    }
                    // The chip color is null unless the task is overdue, leaving InfoChip to use
                    // its default.
                    if (task.due != null) {
                        InfoChip(
                            Dates.relativeDay(task.due),
                            if (store.isOverdue(task)) c.negative else null,
                        )
                    }
                    // An estimate of zero or less shows no chip.
                    if (task.estimate > 0) InfoChip(Dates.fmtMinutes(task.estimate), null)
                    // The project chip appears only when the lookup finds a project for the id.
                    store.project(task.projectId)?.let { InfoChip(it.name, null) }
                }
            }
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = c.accent.copy(alpha = 0.12f),
            ) {
                Text("$score", color = c.accent, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
            // This is a separate target from the row's click, so focusing a task does not also
            // open it.
            IconButton(onClick = onFocus, modifier = Modifier.size(30.dp)) {
                StartFocusIcon(c)
            }
        }
    }
}

/**
 * Maps six factors to the 0..1 range, multiplies each by its weight, sums them and rounds. For
 * example, with every weight set to 10, take a high-priority task due in 7 days, created 15 days
 * ago, estimated at 30 minutes, blocking one open task and linked to a goal. That gives 10 + 5 + 5
 * + 4 + 3.33 + 10 = 37.33, which rounds to 37.
 */
internal fun score(store: AgendaStore, task: Task): Int {
    val weights = store.state.settings.priority
    val levelScore = when (task.priority) {
        "high" -> 1.0
        "med" -> 0.6
        "low" -> 0.25
        else -> 0.0
    }
    val deadlineScore = task.due?.let { due ->
        val days = Dates.diffDays(store.today(), due)
        // A day difference of 0 or less scores 1.0. Up to 14 the score falls linearly, so 7 days
        // gives 0.5, and beyond 14 it is 0.
        when {
            days <= 0 -> 1.0
            days <= 14 -> 1.0 - (days / 14.0)
            else -> 0.0
        }
    } ?: 0.0
    // Age uses the wall clock rather than store.today(). It reaches 1.0 at 30 days, and a
    // createdAt in the future clamps to 0.
    val ageScore = ((System.currentTimeMillis() - task.createdAt) /
        86_400_000.0 / 30.0).coerceIn(0.0, 1.0)
    // An estimate of 0, a negative value or anything above 45 minutes earns no quick-win credit.
    val quickwinScore = when (task.estimate) {
        in 1..20 -> 1.0
        in 21..45 -> 0.4
        else -> 0.0
    }
    // Counts open dependants only. The count is capped at 3, so blocking two
    // tasks gives 2/3 ≈ 0.67.
    val unblocksScore = (store.state.tasks.count { it.status != "done" && it.blockedBy.contains(task.id) }.coerceAtMost(3)) / 3.0
    // The goal factor is all or nothing, so any goal link adds the full goal weight.
    return (
        levelScore * weights.level +
            deadlineScore * weights.deadline +
            ageScore * weights.age +
            quickwinScore * weights.quickwin +
            unblocksScore * weights.unblocks +
            (if (task.goalId != null) 1.0 else 0.0) * weights.goal
        ).roundToInt()
}
