/*
 * Builds a review screen for a chosen period (this week, last week or the current month) and lets
 * the user share a text summary of it. The selected period yields a PeriodRange, from which store
 * stats, per-day completed counts, per-day focus minutes and a due-date completion rate are
 * recomputed on each recomposition. Those values feed the stat tiles, two MiniBars charts, the
 * project and done-task panels, and the text handed to shareText. A per-period note lives in a
 * state object shared with NoteSection; it is loaded from the store when the period changes and
 * written back after a half-second pause in typing, or when the period or screen is left.
 */
package com.gallato.tasks.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.StatTile
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.material3.OutlinedTextField

@Composable
fun ReviewScreen(store: AgendaStore, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    // Read and discarded; if version is Compose state, this read makes the screen recompose
    // whenever it changes.
    store.version
    val context = LocalContext.current
    var period by remember { mutableStateOf("week") }
    // The state object itself goes to NoteSection, so edits made there are what noteText reads
    // here.
    val noteTextState = remember { mutableStateOf("") }   // also handed to NoteSection
    var noteText by noteTextState
    val weekStart = store.startOfWeek(store.today())
    // Last week runs from seven days before this week's start to the day before it; the month
    // spans day 1 to the month's last day, so a 30-day month gives days = 30.
    val range = when (period) {
        "last" -> PeriodRange(store.addDays(weekStart, -7), store.addDays(weekStart, -1), "Last week", 7)
        "month" -> {
            val nowDate = Dates.parse(store.today())
            val start = nowDate.withDayOfMonth(1)
            val end = nowDate.withDayOfMonth(nowDate.lengthOfMonth())
            PeriodRange(Dates.ymd(start), Dates.ymd(end), Dates.fmtMonth(store.today()), nowDate.lengthOfMonth())
        }
        else -> PeriodRange(weekStart, store.addDays(weekStart, 6), "This week", 7)
    }
    val st = store.stats(range.from, range.to)
    // One date per day of the period starting at range.from, e.g. seven dates
    // weekStart..weekStart+6 for "week".
    val days = (0 until range.days).map { store.addDays(range.from, it.toLong()) }
    val donePerDay = days.map { store.doneOn(it).size.toFloat() }
    val focusPerDay = days.map { store.focusMinutes(it).toFloat() }
    // Month bars get empty labels, which MiniBars skips, so no day letters are drawn under 28 to
    // 31 bars.
    val labels = days.map { if (period == "month") "" else Dates.DOW[Dates.dowOf(it)].take(1) }
    // Due dates are compared as strings against both ends, inclusive; tasks with no due date are
    // left out.
    val inRange = store.state.tasks.filter { it.due != null && it.due!! >= range.from && it.due!! <= range.to }
    val dueDone = inRange.count { it.status == "done" }
    // Counts only tasks due in the period, not st.doneList: 3 done of 4 due gives 0.75, shown as
    // 75%; no tasks due gives 0.
    val completion = if (inRange.isEmpty()) 0f else dueDone.toFloat() / inRange.size

    // Notes are keyed by the period's kind and its first day, so a month and a week that begin on
    // the same date keep notes of their own.
    val noteKey = "${if (period == "month") "month" else "week"}:${range.from}"
    val storedNote = store.getReview(noteKey)
    // Reloads the text when the period key changes or the stored value for it changes.
    LaunchedEffect(noteKey, storedNote) { noteText = storedNote }
    fun saveNote() { if (noteText != store.getReview(noteKey)) store.setReview(noteKey, noteText) }
    // Save the note once typing has paused for half a second
    LaunchedEffect(noteText) {
        delay(500)
        saveNote()
    }
    // Leaving the screen or the period within the half second still saves what was typed.
    DisposableEffect(noteKey) { onDispose { saveNote() } }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${range.from} → ${range.to}", color = c.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(range.label, color = c.muted, fontSize = 10.sp)
            }
            TextButton(onClick = {
                val text = buildString {
                    appendLine("Emit — Review")
                    appendLine("${range.label} (${range.from} → ${range.to})")
                    appendLine()
                    appendLine("Completed: ${st.doneList.size} tasks")
                    appendLine("Completion rate: ${(completion * 100).roundToInt()}%")
                    appendLine("Focus: ${Dates.fmtMinutes(st.focusMinutes)} across ${st.sessions.size} sessions")
                    appendLine("Backlog (overdue): ${st.overdue}")
                    appendLine("Created: ${st.createdCount}")
                    appendLine()
                    appendLine("By project:")
                    // Projects with no completed task in the period are left out of the list.
                    store.state.projects.forEach { pr ->
                        val inRangeTasks = st.doneList.filter { it.projectId == pr.id }
                        if (inRangeTasks.isNotEmpty()) appendLine("  ${pr.name}: ${inRangeTasks.size} tasks")
                    }
                    appendLine()
                    // Read from the store, so the shared note is what has been saved, not text
                    // still inside the half-second wait.
                    val noteValue = store.getReview(noteKey)
                    if (noteValue.isNotBlank()) {
                        appendLine("Note:")
                        appendLine(noteValue)
                    }
                }
                shareText(context, "Emit review", text)
                notify("Review shared")
            }) {
                Icon(Icons.Outlined.Share, contentDescription = null, tint = c.accent, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Share", color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Changing the chip changes noteKey, which reloads the note and disposes the previous
        // key's effect, saving the old text first.
        ChipsRow(options = listOf("week" to "This week", "last" to "Last week", "month" to "Month"), selected = period, onSelect = { period = it })

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            StatTile("Completed", st.doneList.size.toString(), null, highlight = true, modifier = Modifier.weight(1f))
            StatTile("Completion", "${(completion * 100).roundToInt()}%", "$dueDone/${inRange.size} due", modifier = Modifier.weight(1f))
            StatTile("Focus", Dates.fmtMinutes(st.focusMinutes), "${st.sessions.size} sessions", modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Averaged over every day of the period and rounded to one decimal: 10 done over 7
            // days is 1.428…, times 10 rounds to 14, shown as 1.4.
            val perDay = st.doneList.size.toFloat() / range.days
            StatTile("Avg / day", ((10 * perDay).roundToInt() / 10f).toString(), null, modifier = Modifier.weight(1f))
            StatTile("Backlog", st.overdue.toString(), "overdue now", modifier = Modifier.weight(1f))
            StatTile("Created", st.createdCount.toString(), "tasks", modifier = Modifier.weight(1f))
        }

        Panel(title = "Tasks completed", icon = Icons.Filled.BarChart, action = { Text("${st.doneList.size} total", color = c.muted, fontSize = 10.sp) }) {
            MiniBars(values = donePerDay, labels = labels, color = c.accent)
        }
        Panel(title = "Focus minutes", icon = Icons.Filled.Timer, action = { Text("${Dates.fmtMinutes(st.focusMinutes)} total", color = c.muted, fontSize = 10.sp) }) {
            MiniBars(values = focusPerDay, labels = labels, color = c.accent)
        }

        Panel(title = "By project", icon = Icons.Filled.BarChart) {
            with(ReviewPanel(store, range, c, st)) { invoke() }
        }

        Panel(title = "What got done", icon = Icons.Filled.Check, action = { Text("${st.doneList.size} tasks", color = c.muted, fontSize = 10.sp) }) {
            if (st.doneList.isEmpty()) {
                DoneListPanel(st, c)
            } else {
                // At most ten titles are listed; with 13 done, ten rows appear followed by "+3
                // more".
                st.doneList.take(10).forEach { t ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 3.dp)
                    ) {
                        Text("•", color = c.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(12.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                        Text(t.title, color = c.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    }
                }
                if (st.doneList.size > 10) Text("+${st.doneList.size - 10} more", color = c.muted, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        Panel(title = "Review note", icon = Icons.Filled.Note, action = { Text(range.label, color = c.muted, fontSize = 10.sp) }) {
            Text("Write a short note for this week. Saved automatically.", color = c.muted, fontSize = 12.sp)
            Spacer(Modifier.height(7.dp))
            NoteSection(range, c, noteTextState)
        }
    }
}

/** Small day bars for a period: each bar's height is its value against the period's largest. */
@Composable
private fun MiniBars(values: List<Float>, labels: List<String>, color: Color) {
    val c = LocalAgendaColors.current
    // Falls back to 1 when the list is empty or every value is zero, which avoids dividing by
    // zero; then every bar is drawn at minimum height.
    val max = values.maxOrNull()?.takeIf { it > 0f } ?: 1f
    Row(Modifier.fillMaxWidth().height(70.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
        values.forEachIndexed { i, v ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Heights scale to 56 dp against the largest value: values 0, 2, 4 give 2 dp (the
                // floor), 28 dp and 56 dp; empty days take the track colour instead of the bar
                // colour.
                Box(Modifier.fillMaxWidth().height((56 * v / max).dp.coerceAtLeast(2.dp)).clip(RoundedCornerShape(2.dp))
                    .background(if (v > 0f) color else c.track))
                // Indexes labels by position, so labels must be at least as long as values.
                if (labels[i].isNotEmpty()) Text(labels[i], color = c.faint, fontSize = 9.sp)
            }
        }
    }
}

/** Hands the text to another app: an ACTION_SEND text through the system chooser. */
private fun shareText(context: Context, subject: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser uses the subject as its title and lets the user pick the receiving app.
    context.startActivity(Intent.createChooser(send, subject))
}
