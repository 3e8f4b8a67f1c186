package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.GOAL_TIMEFRAMES
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.IBMPlexMono
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.PctBar
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.StatTile
import com.gallato.tasks.ui.TextBtn
import kotlin.math.roundToInt

// Goals overview: summary, stat tiles, timeframe chips, one panel per goal,
// the detail view of the selected goal and the edit / delete dialogs.
@Composable
fun GoalsScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onNewTask: (String) -> Unit,
) {
    val c = LocalAgendaColors.current
    store.version   // read so the screen recomposes when the store changes

    var frame by remember { mutableStateOf("all") }       // "all", "archived" or a timeframe key
    var selected by remember { mutableStateOf<String?>(null) }
    var dialogOpen by remember { mutableStateOf(false) }
    var dialogId by remember { mutableStateOf<String?>(null) }
    var deleteConfirm by remember { mutableStateOf<String?>(null) }

    val all = store.state.goals
    val active = all.filter { it.status == "active" }
    val completed = all.filter { it.status == "done" }
    // Only active goals feed the average. With none, it is 0 rather than the average of an empty
    // list. For example, 0.5 and 0.25 average to 0.375, shown as 38%.
    val avgPct = if (active.isEmpty()) 0f
    else active.map { store.goalProgress(it).pct }.average().toFloat()
    val atRisk = active.count { g ->
        val rem = g.deadline?.let { date -> Dates.diffDays(store.today(), date) }
        // A goal counts as at risk when its deadline is at most 7 days away, including deadlines
        // already passed, and its progress is under 70%. Goals with no deadline are never counted.
        rem != null && rem <= 7 && store.goalProgress(g).pct < 0.7f
    }

    // Archived goals appear only under the "archived" chip, whatever their timeframe. "all" and
    // each timeframe chip leave them out.
    val shown = when (frame) {
        "archived" -> all.filter { it.status == "archived" }
        "all" -> all.filter { it.status != "archived" }
        else -> all.filter { it.status != "archived" && it.timeframe == frame }
    }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${active.size} active · ${(avgPct * 100).roundToInt()}% average progress",
                    color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("${completed.size} completed", color = c.muted, fontSize = 10.5.sp)
            }
            // A null dialogId opens the dialog for a new goal.
            Surface(Modifier.clickable { dialogId = null; dialogOpen = true }, shape = RoundedCornerShape(9.dp), color = c.accent) {
                Text("+ NEW GOAL", modifier = Modifier.padding(14.dp), color = LocalAgendaColors.current.accentText,
                    fontSize = 11.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, letterSpacing = 0.6.sp)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            StatTile("Active", active.size.toString(), null, true, Modifier.weight(1f))
            StatTile("Average", "${(avgPct * 100).roundToInt()}%", null, modifier = Modifier.weight(1f))
            StatTile("Completed", completed.size.toString(), null, modifier = Modifier.weight(1f))
            StatTile("At risk", atRisk.toString(), null, modifier = Modifier.weight(1f))
        }

        val frames = listOf("all" to "All") +
            GOAL_TIMEFRAMES.map { it.first to it.second } +
            listOf("archived" to "Archived")
        ChipsRow(frames, frame, onSelect = { frame = it })

        if (shown.isEmpty()) Panel {
            Text(if (frame == "archived") "No archived goals." else "No goals here. Create one and tag tasks to it.",
                color = LocalAgendaColors.current.muted, fontSize = 12.sp,
                fontFamily = IBMPlexMono, modifier = Modifier.padding(vertical = 18.dp))
            TextBtn("New goal", 5, onClick = { dialogId = null; dialogOpen = true })
        }

        shown.forEach { g ->
            val p = store.goalProgress(g)
            val isOpen = selected == g.id
            Panel(Modifier) {
                // If the goal's colour cannot be made into a Color, the text colour is used for
                // the icon and the bars.
                val accent = try { Color(goalColor(g.color)) } catch (_: Exception) { c.text }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("◎", color = accent, fontSize = 13.sp)
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(g.name, color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = IBMPlexMono)
                                // A timeframe key not found in GOAL_TIMEFRAMES is shown as the raw
                                // key, upper-cased.
                                Text((GOAL_TIMEFRAMES.firstOrNull { it.first == g.timeframe }?.second ?: g.timeframe).uppercase(),
                                    color = c.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                                    modifier = Modifier.border(1.dp, c.border, RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                                // Any status other than "done" or "archived" is labelled ACTIVE,
                                // but only "active" gets the accent styling.
                                Text(if (g.status == "done") "COMPLETED" else if (g.status == "archived") "ARCHIVED" else "ACTIVE",
                                    color = if (g.status != "active") c.muted else c.accent,
                                    fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                                    modifier = Modifier.border(1.dp, if (g.status != "active") c.border else c.accent, RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                            }
                        }
                        IconButton(onClick = { dialogId = g.id; dialogOpen = true }, modifier = Modifier.size(26.dp)) {
                            Text("✎", color = c.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                        // Only one goal is selected at a time; opening another replaces it.
                        IconButton(onClick = { selected = if (isOpen) null else g.id }, modifier = Modifier.size(26.dp)) {
                            Text(if (isOpen) "⌃" else "⌄", color = c.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                    }

                    if (g.description.isNotBlank())
                        Text(g.description, color = c.muted, fontSize = 11.5.sp, lineHeight = 16.sp, fontFamily = IBMPlexMono)

                    if (g.measure == "metric") {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // trim() drops the trailing space when the unit is empty.
                            Text("${fmtN(g.startValue)} → ${fmtN(g.currentValue)} → ${fmtN(g.targetValue)} ${g.unit}".trim(),
                                color = c.muted, fontSize = 10.5.sp, modifier = Modifier.weight(1f), fontFamily = IBMPlexMono)
                            Box(Modifier.width(140.dp).height(10.dp).clip(RoundedCornerShape(5.dp)).background(c.tile)) {
                                // The fill is p.pct of the 140dp track, so 0.5 fills 70dp.
                                Box(Modifier.fillMaxHeight().fillMaxWidth(p.pct).clip(RoundedCornerShape(5.dp)).background(accent))
                            }
                        }
                    } else {
                        PctBar(c, p.pct, color = accent)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("${p.tasksDone} / ${p.tasksTotal} tasks", color = c.muted, fontSize = 10.sp, fontFamily = IBMPlexMono)
                        Text("${(p.pct * 100).roundToInt()}%", color = c.muted, fontSize = 10.sp, fontFamily = IBMPlexMono)
                        Text("${p.tasksOverdue} overdue", color = if (p.tasksOverdue > 0) c.danger else c.muted, fontSize = 10.sp, fontFamily = IBMPlexMono)
                        Text(when {
                            g.status == "done" || g.status == "archived" -> "—"
                            g.deadline == null -> "no date"
                            // A negative day difference means the deadline has passed; it is shown
                            // as a positive count, so -3 reads "3d overdue". A deadline of today
                            // reads "0d left".
                            Dates.diffDays(store.today(), g.deadline) < 0 -> "${-Dates.diffDays(store.today(), g.deadline)}d overdue"
                            else -> "${Dates.diffDays(store.today(), g.deadline)}d left"
                        }, color = c.muted, fontSize = 10.sp, fontFamily = IBMPlexMono)
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Actions depend on status. Active goals get Complete and Archive, done
                        // goals get Archive and Reactivate, and archived goals get only
                        // Reactivate. Delete is always offered.
                        if (g.status == "active") TextBtn("Complete", 5, onClick = { store.setStatus("goal", g.id, "done"); notify("Completed") })
                        if (g.status != "archived") TextBtn("Archive", 5, onClick = { store.setStatus("goal", g.id, "archived"); notify("Archived") })
                        if (g.status != "active") TextBtn("Reactivate", 5, onClick = { store.setStatus("goal", g.id, "active"); notify("Reactivated") })
                        TextBtn("Delete", 5, danger = true, onClick = { deleteConfirm = g.id })
                    }
                }
            }
        }

        // The detail comes from the selected id, not from the shown list, so it stays visible
        // after switching to a chip that hides the goal. It is re-read from the store, so nothing
        // is drawn once the goal is gone.
        selected?.let { id ->
            val g = store.goal(id)
            if (g != null) {
                GoalDetail(store, g, notify, onOpenTask, { onNewTask(g.id) },
                    { dialogId = g.id; dialogOpen = true },
                    { selected = null })
            }
        }
    }

    if (dialogOpen) {
        // After a save, the saved goal becomes the selected one. A null id leaves the selection
        // unchanged.
        GoalDialog(store, dialogId, notify,
            onDone = { savedId -> dialogOpen = false; dialogId = null; if (savedId != null) selected = savedId })
    }

    deleteConfirm?.let { id ->
        val g = store.goal(id) ?: return@let
        ConfirmDialog("Delete goal?", "“${g.name}” will be removed. Its tasks stay, but lose the goal link.",
            onConfirm = { if (selected == id) selected = null; store.deleteGoal(id); notify("Goal deleted") },
            onDismiss = { deleteConfirm = null })
    }
}
