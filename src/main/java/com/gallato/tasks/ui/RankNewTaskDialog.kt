/*
 * Shows a full-screen dialog that ranks a newly created task by pitting it against the other open
 * tasks one at a time, then stores a priority for it or deletes it. RankNewTaskDialog keeps the
 * opponent list and the step, win and loss counters as remembered state keyed on the task id. Each
 * answer moves the step to the next opponent. Once the list runs out, a summary waits for Continue
 * before finish() writes the result. cancel() deletes the task instead. Both paths go through a
 * one-shot finished flag, so the store changes only once. DuelCard draws each side of the duel,
 * and duelMeta builds the opponent's detail line.
 */
package com.gallato.tasks.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task

/** Duels a newly created task against each other open task. More wins than losses sets its
 *  priority to high, more losses than wins to low, and a tie keeps its own priority (medium if
 *  it has none). Dismissing the dialog deletes the new task, since a priority is required. */
@Composable
fun RankNewTaskDialog(store: AgendaStore, taskId: String, notify: (String) -> Unit, onFinished: () -> Unit) {
    val c = LocalAgendaColors.current
    val task = store.task(taskId)
    // A missing task cannot be ranked, so the dialog closes itself from an effect rather than
    // calling onFinished during composition.
    if (task == null) {
        LaunchedEffect(taskId) { onFinished() }
        return
    }

    // Open tasks other than the new one, by priority (high first) and then due date; fixed per taskId.
    val targets = remember(taskId) {
        // The sort rank is high 0, med 1, low 2, anything else 3. A task with no due date compares
        // as "9999-12-31", so within a priority it sorts after dated tasks, given that dates are
        // stored as ISO strings.
        store.openTasks()
            .filter { it.id != taskId }
            .sortedWith(
                compareBy<Task> {
                    when (it.priority) {
                        "high" -> 0
                        "med" -> 1
                        "low" -> 2
                        else -> 3
                    }
                }.thenBy { it.due ?: "9999-12-31" },
            )
    }

    // step indexes targets and also counts the answers given, so it always equals wins + losses.
    var step by remember(taskId) { mutableStateOf(0) }
    var wins by remember(taskId) { mutableStateOf(0) }
    var losses by remember(taskId) { mutableStateOf(0) }
    // finished makes finish() and cancel() mutually exclusive and one-shot, even if a button is
    // tapped twice before the dialog closes.
    var finished by remember(taskId) { mutableStateOf(false) }

    // Used on a tie: the task's own priority, or medium if it has none.
    val fallbackLevel = task.priority.takeIf { it != "none" } ?: "med"
    fun finish() {
        if (finished) return
        finished = true
        // The tally decides the result. For example, 3 wins and 1 loss gives high, 1 win and 3
        // losses gives low, and 2 and 2 gives fallbackLevel.
        val finalPriority = when {
            wins > losses -> "high"
            wins < losses -> "low"
            else -> fallbackLevel
        }
        store.updateTask(taskId) { priority = finalPriority }
        val label = when (finalPriority) {
            "high" -> "High"
            "low" -> "Low"
            else -> "Medium"
        }
        notify("Priority set to $label")
        onFinished()
    }
    // cancel() is the only path that deletes the task. It is reached from onDismissRequest and
    // from the footer button before any vote.
    fun cancel() {
        if (finished) return
        finished = true
        store.deleteTask(taskId)
        notify("Task removed — priority is required")
        onFinished()
    }
    fun answer(more: Boolean) {
        if (finished) return
        // Incrementing step moves current to the next opponent. After the last answer, getOrNull
        // returns null and the summary branch takes over.
        if (more) wins += 1 else losses += 1
        step += 1
        // After the last opponent the summary shows; its Continue commits the result.
    }

    val current = targets.getOrNull(step)
    val fallbackLabel = when (fallbackLevel) {
        "high" -> "High"
        "low" -> "Low"
        else -> "Medium"
    }
    // Progress is the fraction of answers given. For example, with 4 targets after 1 answer it is
    // 0.25, and after the last answer it is 1. With no targets the bar shows full so it never
    // divides by zero.
    val pct = if (targets.isEmpty()) 1f else step.toFloat() / targets.size

    Dialog(
        onDismissRequest = { cancel() },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = c.bg) {
            Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 36.dp)) {
                Text("Rank the new task", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Onboarding: quickly duel this task against your open tasks so it lands at the right rank. Which one would you rather do first?",
                    modifier = Modifier.padding(top = 5.dp), color = c.muted2, fontSize = 12.5.sp,
                )
                Spacer(Modifier.height(22.dp))
                // Three states are possible. An opponent is pending, the duel is over with a
                // summary, or there were no opponents at all.
                when {
                    current != null -> {
                        Text("TO PLACE", color = c.faint, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                        // The new task's meta shows only its priority name and relative due day.
                        // It leaves out the project, unlike duelMeta, and drops any part that is
                        // null.
                        DuelCard(
                            label = "New".uppercase(),
                            title = task.title,
                            meta = listOfNotNull(
                                when (task.priority) {
                                    "high" -> "High"
                                    "med" -> "Medium"
                                    "low" -> "Low"
                                    else -> null
                                },
                                task.due?.let { Dates.relativeDay(it) },
                            ).joinToString(" · "),
                            highlight = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("vs", color = c.faint, fontSize = 10.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                        Spacer(Modifier.height(8.dp))
                        DuelCard(
                            label = "Opponent".uppercase(),
                            title = current.title,
                            meta = duelMeta(store, current),
                            highlight = false,
                        )
                        Spacer(Modifier.height(24.dp))
                        // "More important" counts a win for the new task and "Less important"
                        // counts a loss. Both advance to the next opponent.
                        Button(
                            onClick = { answer(more = true) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.accentOn),
                        ) { Text("More important") }
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { answer(more = false) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = c.panel, contentColor = c.text),
                            border = BorderStroke(1.dp, c.border),
                        ) { Text("Less important") }
                    }
                    targets.isNotEmpty() -> {
                        // Loop is done — show the outcome before committing, with a Continue.
                        val winNew = wins > losses
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                if (winNew) "All went for the new task" else "You'd rather keep the others first",
                                color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            )
                            // The position word follows its own rule. Wins above losses gives top.
                            // Otherwise, any mix of wins and losses gives middle, and all losses
                            // gives bottom. For example, 1 win and 2 losses reads "middle", while
                            // finish() stores low.
                            Text(
                                "It beat $wins of ${targets.size} comparisons — it'll settle at the ${when {
                                    winNew -> "top"
                                    losses > 0 && wins > 0 -> "middle"
                                    else -> "bottom"
                                }}.",
                                modifier = Modifier.padding(top = 8.dp), color = c.muted2, fontSize = 12.sp, textAlign = TextAlign.Center,
                            )
                            OutlinedButton(onClick = { finish() }, modifier = Modifier.padding(top = 24.dp), border = BorderStroke(1.dp, c.border)) { Text("Continue") }
                        }
                    }
                    else -> {
                        // Nothing to compare with: finish right away.
                        LaunchedEffect(taskId) { finish() }
                        // Tiny spinner until the effect above dismisses the dialog.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = c.accent, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        }
                    }
                }
                // The weighted spacer takes the leftover height, which pushes the progress bar and
                // footer to the bottom of the screen.
                Spacer(Modifier.weight(1f))
                LinearProgressIndicator(
                    progress = { pct },
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)),
                    color = c.accent,
                    trackColor = c.border,
                )
                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // In the summary state the counter reads "Done". Otherwise it is the 1-based
                    // number of the current opponent out of the total.
                    Text(
                        if (current == null && targets.isNotEmpty()) "Done" else "${step + 1} of ${targets.size}",
                        color = c.faint, fontSize = 10.5.sp, modifier = Modifier.weight(1f),
                    )
                    // A vote exists only once at least one answer is counted. This flag decides
                    // whether the footer button deletes the task or keeps a partial result.
                    val hadVotedAtLeastOnce = targets.isNotEmpty() && (wins + losses) > 0
                    TextButton(onClick = {
                        when {
                            // With no votes yet, the footer button calls cancel(), which deletes
                            // the task.
                            current != null && !hadVotedAtLeastOnce -> cancel() // skip the whole process
                            // After at least one vote, the button stops early and commits the
                            // tally so far. Remaining opponents are ignored. For example, with 5
                            // targets, 2 wins and 0 losses gives high.
                            current != null -> finish() // already voted at least once; keep the placement
                            else -> finish()
                        }
                    }) {
                        Text(
                            when {
                                current != null && !hadVotedAtLeastOnce -> "Skip — $fallbackLabel"
                                current != null -> "Done — $fallbackLabel"
                                else -> "Continue"
                            },
                            color = c.muted, fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun DuelCard(label: String, title: String, meta: String, highlight: Boolean) {
    val c = LocalAgendaColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (highlight) c.accent.copy(alpha = 0.1f) else c.panel,
        border = BorderStroke(1.dp, if (highlight) c.accent.copy(alpha = 0.45f) else c.border),
    ) {
        Column(modifier = Modifier.padding(13.dp)) {
            Text(
                label,
                color = if (highlight) c.accent else c.faint,
                fontSize = 8.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp,
            )
            Text(title, modifier = Modifier.padding(top = 3.dp), color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (meta.isNotBlank()) {
                Text(meta, modifier = Modifier.padding(top = 5.dp), color = c.muted, fontSize = 10.5.sp)
            }
        }
    }
}

/**
 * Builds the opponent's detail line in a fixed order: priority, relative due day, then project
 * name, joined with " · ". A priority other than high, med or low adds nothing, so a bare task
 * yields an empty string and DuelCard hides the line.
 */
internal fun duelMeta(store: AgendaStore, t: Task): String {
    val pieces = mutableListOf<String>()
    when (t.priority) {
        "high" -> pieces += "High priority"
        "med" -> pieces += "Medium priority"
        "low" -> pieces += "Low priority"
    }
    t.due?.let { pieces += Dates.relativeDay(it) }
    // A project that the store cannot resolve, or that has a null name, is skipped rather than
    // shown as a placeholder.
    store.project(t.projectId)?.name?.let { pieces += it }
    return pieces.joinToString(" · ")
}
