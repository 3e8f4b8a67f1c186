/*
 * Renders the task screen: a header with open and completed counts, a search box, filter chips, a
 * sort dropdown and a toggle between a three-column status board and a date-grouped list. All
 * screen state (query, filter, sort, board) lives in local Compose state, and every recomposition
 * rereads the tasks from the store. From those tasks it derives the chip counts and the visible
 * tasks, which pass through baseMatches and matches and are then sorted by the store. In list mode
 * bucketOf then splits the visible tasks into date panels.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.ChipsRow
import com.gallato.tasks.ui.DropdownField
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.Pill
import com.gallato.tasks.ui.ScreenScroll
import com.gallato.tasks.ui.SearchBox
import com.gallato.tasks.ui.TaskRow

// Tasks: board and list views with search, filter, sort and clearing of completed tasks
@Composable
fun TasksScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onNewTask: () -> Unit
) {
    val c = LocalAgendaColors.current
    // The value is discarded and read only for its side effect: if version is Compose state, this
    // read makes the screen recompose whenever the store bumps it.
    store.version
    // These use remember rather than rememberSaveable, so query, filter, sort and view mode reset
    // when the activity is recreated.
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("all") }
    var sort by remember { mutableStateOf("manual") }
    var board by remember { mutableStateOf(false) }

    val all = store.state.tasks
    val open = all.filter { it.status != "done" }
    // Every count except "done" is taken over open tasks only, so "All" means all unfinished
    // tasks, not every task in the store.
    val counts = mapOf(
        "all" to open.size,
        "today" to open.count { it.due == store.today() },
        "overdue" to open.count { store.isOverdue(it) },
        "upcoming" to open.count { it.due != null && it.due!!.compareTo(store.today()) > 0 },
        "someday" to open.count { it.due == null },
        "done" to all.count { it.status == "done" }
    )

    // Applies the date filter and the text search but not the status rule. Under the "done" filter
    // the date checks are skipped entirely, so done tasks are never narrowed by due date.
    fun baseMatches(t: Task): Boolean {
        if (filter != "done") {
            if (filter == "today" && t.due != store.today()) return false
            if (filter == "overdue" && !store.isOverdue(t)) return false
            if (filter == "upcoming" && (t.due == null || t.due!!.compareTo(store.today()) <= 0)) return false
            if (filter == "someday" && t.due != null) return false
        }
        // The search is a case-insensitive substring test over title, notes, tags, attachment text
        // and project name joined by spaces. For example, the query "Milk" matches a task tagged
        // "milk". A query that is only whitespace is ignored, but a query with surrounding spaces
        // is searched with those spaces kept.
        if (query.isNotBlank()) {
            val hay = listOf(t.title, t.notes, t.tags.joinToString(" "), t.attachments.joinToString(" ") { it.hay() }, store.project(t.projectId)?.name ?: "")
                .joinToString(" ").lowercase()
            if (!hay.contains(query.lowercase())) return false
        }
        return true
    }
    // Adds the status rule on top of baseMatches: the "done" filter admits only done tasks, and
    // every other filter admits only tasks that are not done.
    fun matches(t: Task): Boolean = if (filter == "done") (t.status == "done" && baseMatches(t)) else (t.status != "done" && baseMatches(t))

    // Only the list view uses this ordering; the board columns sort their own items in manual
    // order.
    val visible = store.sortTasks(all.filter { matches(it) }, sort)

    ScreenScroll {
        // header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${open.size} open · ${Dates.fmtMinutes(open.sumOf { it.estimate })} estimated", color = c.muted, fontSize = 10.5.sp)
                Text("${counts["done"]} completed", color = c.faint, fontSize = 10.sp)
            }
            // The !! cannot fail because the "done" key is always put in counts above.
            if (counts["done"]!! > 0) {
                // The count is taken before removeDoneTasks runs so the message reports how many
                // were removed. For example, 1 gives "Cleared 1 completed task" and 3 gives
                // "Cleared 3 completed tasks".
                TextButton(onClick = {
                    val cleared = all.count { it.status == "done" }
                    store.removeDoneTasks()
                    notify("Cleared $cleared completed task${if (cleared == 1) "" else "s"}")
                }) {
                    Text("Clear done", fontSize = 11.5.sp, color = c.muted)
                }
            }
            Spacer(Modifier.width(4.dp))
            Surface(modifier = Modifier.clickable(onClick = TasksScreenNewTaskClick(onNewTask)), shape = RoundedCornerShape(9.dp), color = c.accent) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(5.dp)); Text("New", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        SearchBox(query, { query = it }, "Search tasks, notes, tags…")
        ChipsRow(
            listOf("all" to "All ${counts["all"]}", "today" to "Today ${counts["today"]}", "overdue" to "Overdue ${counts["overdue"]}",
                "upcoming" to "Upcoming ${counts["upcoming"]}", "someday" to "Someday ${counts["someday"]}", "done" to "Done ${counts["done"]}"),
            filter,
            { filter = it }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            DropdownField("Sort", sort, listOf("manual" to "Manual order", "due" to "Due date", "priority" to "Priority", "created" to "Newest", "title" to "Title"), { sort = it }, Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                Pill("Board", board, onClick = { board = true })
                Pill("List", !board, onClick = { board = false })
            }
        }

        // The "Nothing here" panel appears only in list mode; in board mode empty columns are
        // still drawn.
        if (board) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for ((status, label) in listOf(Triple("todo", "To do", Icons.Filled.Add), Triple("doing", "In progress", Icons.Filled.Add), Triple("done", "Done", Icons.Filled.Add))) {
                    // Board columns skip matches() and use "manual" order, not the chosen sort.
                    // Under the "done" filter only the Done column fills, with the done tasks
                    // that match the query. Under other filters each column applies
                    // baseMatches, so the Done column still lists matching done tasks.
                    val items = store.sortTasks(all.filter { it.status == status && (filter != "done" || status == "done") && baseMatches(it) }, "manual")
                    // Each column has a fixed width of 268 dp, so on narrow screens the columns
                    // overflow and the row scrolls horizontally instead of shrinking them.
                    Surface(Modifier.width(268.dp), shape = RoundedCornerShape(12.dp), color = c.panel, border = BorderStroke(1.dp, c.border)) {
                        TasksScreenColumnContent(items, c, onNewTask, label, store, status, onOpenTask)()
                    }
                }
            }
        } else if (visible.isEmpty()) {
            Panel {
                Column(Modifier.fillMaxWidth().padding(vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Nothing here", fontWeight = FontWeight.Bold)
                    TextButton(onClick = onNewTask) { Text("New task") }
                }
            }
        } else {
            val buckets = listOf("overdue" to "Overdue", "today" to "Today", "tomorrow" to "Tomorrow", "week" to "Next 7 days", "later" to "Later", "none" to "No date")
            // Under the "done" filter there is no date grouping: all completed tasks go into one
            // panel in the chosen sort order.
            if (filter == "done") {
                Panel(title = "Completed", subtitle = "${visible.size.toString()}") { for (t in visible) TaskRow(t, store, onOpen = { onOpenTask(t.id) }) }
            } else {
                // bucketOf returns exactly one of the six keys listed in buckets, so each visible
                // task appears in exactly one panel. Panels follow the order of that list and keep
                // the sort order within each panel; empty panels are not drawn.
                for ((key, label) in buckets) {
                    val items = visible.filter { bucketOf(store, it) == key }
                    if (items.isNotEmpty()) {
                        // For example, two tasks give "2 tasks · " followed by their summed
                        // estimate as formatted by fmtMinutes.
                        Panel(title = label, subtitle = "${items.size.toString()} task${if (items.size == 1) "" else "s"} · ${Dates.fmtMinutes(items.sumOf { it.estimate })}") {
                            for (t in items) TaskRow(t, store, onOpen = { onOpenTask(t.id) })
                        }
                    }
                }
            }
        }
    }
}

// Groups a task by its due date relative to today
private fun bucketOf(store: AgendaStore, t: Task): String {
    // A task with no due date goes in "none" without being compared with today.
    val d = t.due ?: return "none"
    // The checks run from earliest to latest date, so each range excludes the ones before it. If
    // today is day N, then a due date of N-1 gives "overdue", N gives "today", N+1 gives
    // "tomorrow", N+2 through N+7 give "week", and N+8 gives "later". "overdue" here is decided by
    // date alone, not by store.isOverdue, so under the overdue filter a task can fall into a
    // different panel.
    return if (d < store.today()) "overdue" else if (d == store.today()) "today" else if (d == store.addDays(store.today(), 1)) "tomorrow" else if (d <= store.addDays(store.today(), 7)) "week" else "later"
}
