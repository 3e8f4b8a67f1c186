/*
 * Runs the dialog that makes a newly added task take a priority by weighing it against open tasks,
 * then stores the result. RankNewTaskDialogContent draws the header, the progress, the new task
 * next to the current comparison target, and the buttons. The private functions below build each
 * button's handler. The handlers share the caller-owned step, wins, losses and finished states and
 * read them only when clicked. All of them commit through skipTask or cancelTask, and once
 * finished is true no handler here changes anything further.
 */
package com.gallato.tasks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task

/**
 * pct, targets and current are plain snapshots. step, wins, losses and finished are MutableState
 * objects owned by the caller, so the handlers' writes are seen outside this class.
 */
internal class RankNewTaskDialogContent(
    val pct: Float,
    val colors: AgendaColors,
    val targets: List<Task>,
    val current: Task?,
    val step: MutableState<Int>,
    val newTask: Task,
    val store: AgendaStore,
    val fallbackLabel: String,
    val finished: MutableState<Boolean>,
    val wins: MutableState<Int>,
    val losses: MutableState<Int>,
    val fallbackLevel: String,
    val taskId: String,
    val notify: (String) -> Unit,
    val onFinished: () -> Unit
) {
    /**
     * Declared as invoke so an instance can be called like a composable, as in
     * RankNewTaskDialogContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize().navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Flag, null, Modifier.size(18.dp),
                    tint = colors.accent
                )
                Spacer(Modifier.size(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Set this task's priority", color = colors.text,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Priority is required", color = colors.accent,
                        fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // pct is captured per instance, so the bar moves only when the content is composed
            // again with a new value.
            LinearProgressIndicator(
                { pct }, Modifier.fillMaxWidth(),
                color = colors.accent, trackColor = colors.track
            )
            Spacer(Modifier.height(6.dp))
            // The clamp keeps the counter from passing the total, so with 3 targets and step 5 it
            // shows "3 of 3". With no targets a message replaces "0 of 0".
            Text(
                if (targets.isEmpty()) "No open tasks to compare"
                else "${step.value.coerceAtMost(targets.size)} of ${targets.size}",
                color = colors.faint, fontSize = 10.sp
            )
            Spacer(Modifier.height(14.dp))
            // The weight lets the cards scroll while the buttons below stay at the bottom.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                DuelCard(
                    "NEW TASK", newTask.title,
                    duelMeta(store, newTask), true
                )
                // current being null picks this message and also the single save button further
                // down. Both branches test the same value, so they always match.
                if (current != null) {
                    Text(
                        "MORE OR LESS IMPORTANT THAN",
                        Modifier.fillMaxWidth(), color = colors.faint,
                        fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // step is zero-based, so the first target is labelled "OPEN TASK 1".
                    DuelCard(
                        "OPEN TASK ${step.value + 1}", current.title,
                        duelMeta(store, current), false
                    )
                    // The text is pluralised by count: 1 gives "1 comparison", 4 gives "4
                    // comparisons".
                    Text(
                        "Answering all ${targets.size} comparison${if (targets.size == 1) "" else "s"} sets its priority. Leaving this screen removes the new task.",
                        Modifier.fillMaxWidth(), color = colors.muted,
                        fontSize = 10.5.sp, textAlign = TextAlign.Center
                    )
                } else {
                    Text(
                        "There are no other open tasks. This task will keep its $fallbackLabel priority.",
                        Modifier.fillMaxWidth(), color = colors.muted,
                        fontSize = 11.5.sp, textAlign = TextAlign.Center
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            if (current != null) {
                // The handlers are rebuilt on each recomposition, but they read the states when
                // clicked, so they use the latest tallies.
                Button(
                    onClick = answerAll(
                        targets, finished, wins, losses, step, fallbackLevel,
                        store, taskId, notify, onFinished
                    ), modifier = Modifier.fillMaxWidth()
                ) { Text("More important for all") }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = answerAllOutlined(
                        targets, finished, wins, losses, step, fallbackLevel,
                        store, taskId, notify, onFinished
                    ), modifier = Modifier.fillMaxWidth()
                ) { Text("Less important for all") }
            } else {
                // Without a target only the existing tallies decide. If they are equal, for
                // example both 0, the task keeps fallbackLevel.
                Button(
                    onClick = skipTask(
                        fallbackLevel, store, taskId, notify, onFinished,
                        finished, wins, losses
                    ), modifier = Modifier.fillMaxWidth()
                ) { Text("Save with $fallbackLabel priority") }
            }
            TextButton(
                onClick = cancelTask(
                    store, taskId, notify, onFinished, finished
                ), modifier = Modifier.fillMaxWidth()
            ) { Text("Cancel task", color = colors.negative) }
        }
    }
}

// Commits the tallies so far: more wins than losses gives high, more losses low, a tie the
// fallback level. The finished flag makes sure only one outcome is ever applied.
private fun skipTask(
    fallbackLevel: String, store: AgendaStore, taskId: String, notify: (String) -> Unit,
    onFinished: () -> Unit, finished: MutableState<Boolean>, wins: MutableState<Int>, losses: MutableState<Int>,
): () -> Unit = {
    if (!finished.value) {
        // Set before the store update, so any later call to this or the other handlers does
        // nothing.
        finished.value = true
        // For example, 3 wins and 1 loss gives "high", while 2 wins and 2 losses gives
        // fallbackLevel.
        val finalPriority = when {
            wins.value > losses.value -> "high"
            wins.value < losses.value -> "low"
            else -> fallbackLevel
        }
        store.updateTask(taskId) { priority = finalPriority }
        // Only "high" and "low" are named in the message. Any other value, including any
        // fallbackLevel, is announced as "Medium".
        notify("Priority set to ${when (finalPriority) { "high" -> "High"; "low" -> "Low"; else -> "Medium" }}")
        onFinished()
    }
}

// Gives the same answer to every comparison not yet answered, then commits.
private fun answerAll(
    targets: List<Task>, finished: MutableState<Boolean>, wins: MutableState<Int>, losses: MutableState<Int>,
    step: MutableState<Int>, fallbackLevel: String, store: AgendaStore, taskId: String,
    notify: (String) -> Unit, onFinished: () -> Unit,
): () -> Unit = answerRest(true, targets, finished, wins, losses, step, fallbackLevel, store, taskId, notify, onFinished)

/**
 * Works like answerAll with the opposite answer, so every remaining comparison counts as a loss.
 */
private fun answerAllOutlined(
    targets: List<Task>, finished: MutableState<Boolean>, wins: MutableState<Int>, losses: MutableState<Int>,
    step: MutableState<Int>, fallbackLevel: String, store: AgendaStore, taskId: String,
    notify: (String) -> Unit, onFinished: () -> Unit,
): () -> Unit = answerRest(false, targets, finished, wins, losses, step, fallbackLevel, store, taskId, notify, onFinished)

/**
 * more decides whether the unanswered comparisons are added to wins or to losses.
 */
private fun answerRest(
    more: Boolean, targets: List<Task>, finished: MutableState<Boolean>, wins: MutableState<Int>,
    losses: MutableState<Int>, step: MutableState<Int>, fallbackLevel: String, store: AgendaStore,
    taskId: String, notify: (String) -> Unit, onFinished: () -> Unit,
): () -> Unit = {
    if (!finished.value) {
        // coerceAtLeast(0) stops a step past targets.size from taking away from the tallies. For
        // example, 5 targets at step 2 leave 3; with more true, wins 1 and losses 1 become wins 4
        // and losses 1, which commits as "high".
        val rest = (targets.size - step.value).coerceAtLeast(0)
        if (more) wins.value += rest else losses.value += rest
        // Moves the counter to the end, so the progress text reads "n of n".
        step.value = targets.size
        // Builds the commit handler and calls it at once. skipTask, not this function, sets
        // finished.
        skipTask(fallbackLevel, store, taskId, notify, onFinished, finished, wins, losses)()
    }
}

// Deletes the new task, since a task leaving this dialog must carry a priority.
private fun cancelTask(
    store: AgendaStore, taskId: String, notify: (String) -> Unit, onFinished: () -> Unit,
    finished: MutableState<Boolean>,
): () -> Unit = {
    if (!finished.value) {
        // Set before the delete, so neither this nor a save handler can act after it.
        finished.value = true
        // Removes the task by id only. The tallies and step are left unchanged.
        store.deleteTask(taskId)
        notify("Task removed — priority is required")
        onFinished()
    }
}
