/*
 * Builds the Assistant screen from an AgendaStore snapshot: it derives open-task load, today's
 * work-window capacity, overdue, unscheduled and deadline-risk lists, pairwise time overlaps and a
 * single "next" task, then lays them out as a column of Panels. Every figure is recomputed on each
 * recomposition from store reads. Buttons write back through the store (addFromQuickAdd,
 * updateTask) and report through notify. BannerLine is the shared one-row banner with a tinted
 * background and a single text action.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.ui.EmptyBox
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import androidx.compose.material3.OutlinedTextField

/**
 * Assistant — local, rule-based planning help that needs no account and no
 * network. It proposes; you act.
 */
@Composable
fun AssistantScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onFocusTask: (String) -> Unit,
) {
    val c = LocalAgendaColors.current
    store.version // reads — recompose when the model changes
    val today = store.today()
    val open = store.openTasks()
    // Each open task counts at least 15 minutes and an unestimated task counts 30, so estimates 0,
    // 10 and 60 add up to 30 + 15 + 60 = 105.
    val openMin = open.sumOf { maxOf(15, if (it.estimate > 0) it.estimate else 30) }
    val (ws, we) = store.workWindow(today)
    // A window whose end is not after its start gives a capacity of 0 rather than a negative
    // number.
    val capacity = maxOf(0, we - ws)
    val focusToday = store.focusMinutes(today)
    val doneToday = store.doneOn(today)
    val overdue = open.filter { store.isOverdue(it) }
    // A task counts as unscheduled when it has no time and is either undated or due within three
    // days of today; the Rebalance button places exactly this list.
    val unscheduled = open.filter { it.time == null && (it.due == null || it.due!! <= Dates.addDays(today, 3)) }
    val risky = open.filter {
        val d = it.due ?: return@filter false
        val days = Dates.diffDays(today, d)
        // The result of Dates.diffDays(today, due) must fall in 0..3, and only tasks estimated
        // above 45 minutes with no time set qualify.
        days in 0..3 && it.estimate > 45 && it.time == null
    }

    val thoughtState = remember { mutableStateOf("") }   // also handed to AssistantScreenColumnContent
    var thought by thoughtState

    // Today's events and timed tasks as (title, start, end) minute spans, checked pairwise.
    val spans = store.eventsOn(today).map { Triple(it.title, Dates.toMinutes(it.start) ?: 0, Dates.toMinutes(it.end) ?: 0) } +
        open.filter { it.time != null && (it.scheduled ?: it.due) == today }
            .map { t -> val s = Dates.toMinutes(t.time) ?: 0; Triple(t.title, s, s + store.blockMinutes(t)) }
    val overlaps = buildList {
        for (i in spans.indices) for (j in i + 1 until spans.size)
            // Spans are treated as half-open, so 540–600 and 600–630 do not overlap, because 600 <
            // 600 is false. Each pair is tested once, giving n(n−1)/2 checks.
            if (spans[i].second < spans[j].third && spans[j].second < spans[i].third)
                add("${spans[i].first} overlaps ${spans[j].first}")
    }
    // The score is 40 for high priority, 20 for med and 0 otherwise, plus 30 if overdue. A high
    // overdue task scores 70 and beats a high on-time task at 40. Ties keep the store's order
    // because the sort is stable, and next is null when nothing is open.
    val next = open.sortedByDescending { t ->
        (if (t.priority == "high") 40 else if (t.priority == "med") 20 else 0) +
            (if (store.isOverdue(t)) 30 else 0)
    }.firstOrNull()

    ScreenScroll {
        Panel(
            title = "Assistant",
            subtitle = "Local, rule-based planning help — no account, no network.",
            icon = Icons.Filled.AutoAwesome,
            action = {
                TextButton({ notify("${store.openTasks().size} open tasks checked") }) {
                    Text("Recheck", fontSize = 10.sp, color = c.accent)
                }
            },
        ) {
            // The banner turns to the warning colour only when planned minutes strictly exceed
            // capacity; equal values still show OK.
            val tone = if (openMin > capacity) c.warning else c.accent
            BannerLine(
                "Capacity check: $openMin planned / $capacity work-minutes available today",
                if (openMin > capacity) "Over today's window" else "OK",
                tone,
            ) {}
            BannerLine(
                "Today: ${doneToday.size} done · ${focusToday}m focused · ${open.size} open",
                "Summary",
                c.accent,
            ) {}
            if (next != null) {
                BannerLine("Next up: ${next.title} · ${store.blockMinutes(next)} min", "Open", c.accent) {
                    onOpenTask(next.id)
                }
                BannerLine("Start a focus block on ${next.title}", "Focus", c.accent) {
                    onFocusTask(next.id)
                }
            }
            // The unscheduled and overdue lists computed above are passed on, so this panel reads
            // the same snapshot as the banners.
            AssistantPanel(unscheduled, c, overdue, store, today, notify)
        }
        Panel(title = "Turn a thought into tasks", icon = Icons.Filled.Note) {
            AssistantScreenColumnContent(thoughtState, c, notify, store, today)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button({
                    // Blank and whitespace-only lines are skipped. Each kept line is read with the
                    // quick-add syntax.
                    val lines = thought.split("\n").filter { it.trim().isNotEmpty() }
                    lines.forEach { store.addFromQuickAdd(it) }
                    val n = lines.size
                    // The field is cleared only when at least one line was imported, so text with
                    // no non-blank lines stays in place.
                    if (n > 0) { thought = ""; notify("Added $n task${if (n == 1) "" else "s"}") } else notify("Nothing to import")
                }) { Text("Import as tasks") }
                OutlinedButton({
                    var n = 0
                    thought.split("\n").filter { it.trim().isNotEmpty() }.forEach {
                        // Only lines for which addFromQuickAdd returns a task get scheduled for
                        // today and counted in n. The field is cleared afterwards whatever n is.
                        store.addFromQuickAdd(it)?.let { t -> store.updateTask(t.id) { scheduled = today }; n++ }
                    }
                    thought = ""
                    notify("Scheduled $n task${if (n == 1) "" else "s"} for today")
                }) { Text("Import and schedule today") }
            }
        }
        Panel(title = "Deadline risk", subtitle = "Unblocked work due within 3 days", icon = Icons.Filled.Warning) {
            RiskyTasksPanel(risky, c)
        }
        Panel(title = "Rebalance the plan", icon = Icons.Filled.CalendarMonth) {
            Text("Place unscheduled tasks into today's work window.", fontSize = 10.sp, color = c.muted)
            Spacer(Modifier.height(6.dp))
            Button({
                // Tasks are packed back to back from the window start in list order. For a start
                // of 540 and blocks of 30 and 45, times are set for minutes 540 and 570, and the
                // next slot would be 615.
                var at = store.workWindow(today).first
                unscheduled.forEach { t ->
                    store.updateTask(t.id) { scheduled = today; time = Dates.fromMinutes(at) }
                    at += store.blockMinutes(t)
                }
                // The suffix names only the first overdue task and appears whenever any task is
                // overdue.
                notify("Scheduled ${unscheduled.size} task${if (unscheduled.size == 1) "" else "s"} into today${if (overdue.isNotEmpty()) ", placed before ${overdue[0].title}" else ""}")
            }) { Text("Schedule open tasks") }
        }
        Panel(title = "Overlaps today", icon = Icons.Filled.Timer) {
            if (overlaps.isEmpty()) EmptyBox(Icons.Filled.CheckCircle, "No schedule overlaps today.")
            else overlaps.forEach {
                Text("• $it", fontSize = 10.sp, color = c.text, modifier = Modifier.padding(vertical = 2.dp))
            }
        }
        Panel(title = "Daily summary", icon = Icons.Filled.BarChart) {
            val overdueNow = open.filter { store.isOverdue(it) }
            // Counts open tasks whose scheduled date, or due date when there is none, equals
            // today.
            val plannedToday = open.count { (it.scheduled ?: it.due) == today }
            Text(
                "What happened today: ${doneToday.size} completed, ${focusToday}m focused.\n" +
                    "What is next: $plannedToday planned for today, ${overdueNow.size} overdue, ${open.size} open.",
                fontSize = 10.sp,
                color = c.text,
            )
        }
        if (open.isEmpty()) {
            Panel { EmptyBox(Icons.Filled.AutoAwesome, "No open work — capture a task from Inbox!") }
        } else {
            Panel(title = "Open work", subtitle = "${open.size} tasks") {
                // Undated tasks sort by "~", which comes after digits and letters in string order,
                // so they end up after every dated task.
                open.sortedBy { it.scheduled ?: it.due ?: "~" }.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenTask(t.id) }.padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(t.title, modifier = Modifier.weight(1f), fontSize = 10.sp)
                        Text(
                            t.scheduled ?: t.due?.let { "Due $it" } ?: "",
                            fontSize = 9.sp,
                        )
                    }
                    HorizontalDivider(color = c.divider)
                }
            }
        }
    }
}

/**
 * Draws a full-width rounded banner tinted with tone at 10% fill and 35% border. The message takes
 * the remaining width and the action button sits at the right, calling onClick; callers pass an
 * empty lambda when the action does nothing.
 */
@Composable
internal fun BannerLine(text: String, action: String, tone: Color, onClick: () -> Unit) {
    val c = LocalAgendaColors.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(8.dp),
        color = tone.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.35f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, modifier = Modifier.weight(1f), fontSize = 10.sp, color = c.text)
            TextButton(onClick) { Text(action, color = tone) }
        }
    }
}
