/*
 * Draws a Pomodoro-style timer panel: mode pills, a progress ring, reset/start-pause/skip
 * controls, round dots and a task picker bound to the timer. The class reads fields from the
 * TimerState snapshot it is built with, and every control routes its action to an AgendaStore
 * method, so the store owns all timer changes. invoke lays everything out top to bottom in one
 * pass. Mode changes are refused while the timer runs; task selection and opening are delegated to
 * FocusScreenTimerTaskSetter and FocusScreenOpenTaskAction.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.TimerState
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.DropdownField
import com.gallato.tasks.ui.Pill
import com.gallato.tasks.ui.ScoreRing
import com.gallato.tasks.ui.TimeComparison
import com.gallato.tasks.ui.timerLabel

/**
 * modes holds key-to-label pairs; the key is matched against timer.mode and passed to
 * setTimerMode, and the label is what the pill shows.
 */
internal class FocusScreenColumnContent(
    private val timer: TimerState,
    private val colors: AgendaColors,
    private val store: AgendaStore,
    private val modes: List<Pair<String, String>>,
    private val notify: (String) -> Unit,
    private val onOpenTask: (String) -> Unit,
) {
    private fun taskButtonContent(colors: AgendaColors): @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(16.dp), tint = colors.accent)
        Spacer(Modifier.width(6.dp))
        Text("Open this task", color = colors.accent, fontSize = 13.sp)
    }

    /**
     * Icon and content description both follow timer.running, so the one round button reads Pause
     * while running and Start otherwise, and toggleTimer flips between them.
     */
    private fun surfaceContent(timer: TimerState): @Composable () -> Unit = {
        Icon(
            if (timer.running) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (timer.running) "Pause" else "Start",
            Modifier.size(32.dp),
            tint = Color.White,
        )
    }

    private fun surfaceClick(store: AgendaStore): () -> Unit = { store.toggleTimer() }

    private fun skipIconContent(colors: AgendaColors): @Composable () -> Unit = {
        Icon(Icons.Filled.FastForward, "Skip", tint = colors.text, modifier = Modifier.size(24.dp))
    }

    private fun skipIconButtonClick(store: AgendaStore): () -> Unit = { store.skipTimer() }

    private fun iconContent(colors: AgendaColors): @Composable () -> Unit = {
        Icon(Icons.Filled.RestartAlt, "Reset", tint = colors.text, modifier = Modifier.size(24.dp))
    }

    private fun iconButtonClick(store: AgendaStore): () -> Unit = { store.resetTimer() }

    /**
     * The mode changes only while the timer is stopped; a click on a running timer leaves the mode
     * alone and shows the reset hint through notify instead.
     */
    private fun focusModeClick(timer: TimerState, store: AgendaStore, key: String, notify: (String) -> Unit): () -> Unit = { if (!timer.running) store.setTimerMode(key) else notify("Reset the timer to change mode") }

    @Composable
    operator fun invoke(panel: ColumnScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Each mode gets an equal-weight cell, and its pill is marked selected when its key
            // equals timer.mode.
            modes.forEach { (key, label) ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { Pill(label, timer.mode == key, onClick = focusModeClick(timer, store, key, notify)) }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.Center) {
            // Progress is the elapsed fraction: totalSec 1500 with remainingSec 375 gives 1 - 0.25
            // = 0.75. A totalSec of zero or below yields 0 rather than dividing by zero.
            val progress = if (timer.totalSec > 0) 1f - timer.remainingSec / timer.totalSec.toFloat() else 0f
            // The ring uses the accent colour for "focus" and the positive colour for any other
            // mode, the same rule as the start button below.
            ScoreRing(
                progress,
                timerLabel(timer.remainingSec),
                208.dp,
                10.dp,
                if (timer.mode == "focus") colors.accent else colors.positive,
            )
        }
        // Any mode that is neither "focus" nor "short" is labelled Long break.
        val modeLabel = when (timer.mode) {
            "focus" -> "Focus"
            "short" -> "Short break"
            else -> "Long break"
        }
        Text(modeLabel, Modifier.fillMaxWidth().padding(top = 4.dp), color = colors.muted, fontSize = 10.sp, textAlign = TextAlign.Center)

        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The controls read left to right as reset, start/pause, skip, each calling its own
            // store method.
            IconButton(onClick = iconButtonClick(store), content = iconContent(colors))
            Spacer(Modifier.width(10.dp))
            Surface(
                Modifier.size(66.dp).clickable(onClick = surfaceClick(store)),
                shape = CircleShape,
                color = if (timer.mode == "focus") colors.accent else colors.positive,
                content = surfaceContent(timer),
            )
            Spacer(Modifier.width(10.dp))
            IconButton(onClick = skipIconButtonClick(store), content = skipIconContent(colors))
        }

        // With round 3 of 4, indexes 0 and 1 are below round - 1 = 2, so two dots are filled and
        // two use the track colour.
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // One dot per round (1..8 shown); rounds before the current one are filled
            repeat(store.state.settings.pomodoro.rounds.coerceIn(1, 8)) { index ->
                Box(
                    Modifier.size(7.dp).clip(CircleShape).background(
                        if (index < timer.round - 1) colors.accent else colors.track,
                    ),
                )
                // A spacer follows every dot, including the last, so it also separates the dots
                // from the round text.
                Spacer(Modifier.width(4.dp))
            }
            // The text uses the unclamped rounds setting, so 10 rounds shows 8 dots but reads
            // round n/10.
            Text("round ${timer.round}/${store.state.settings.pomodoro.rounds}", color = colors.faint, fontSize = 9.sp)
        }

        Spacer(Modifier.size(10.dp))
        // A null taskId becomes the empty string, which matches the "" key of the general-focus
        // option so that entry shows as selected.
        val selected = timer.taskId.orEmpty()
        // Titles are cut to their first 48 characters to keep the dropdown entries short.
        val options = listOf("" to "General focus (no task)") +
            store.openTasks().map { task -> task.id to task.title.take(48) }
        DropdownField(
            label = "Working on",
            value = selected,
            options = options,
            onChange = FocusScreenTimerTaskSetter(store),
        )
        // The time comparison appears only when the id resolves to a task in the store.
        val task = timer.taskId?.let { id -> store.task(id) }
        if (task != null) {
            TimeComparison(spent = task.spent, estimate = task.estimate)
        }
        // This checks taskId, not the lookup above, so the open button still shows when an id is
        // set but no task was found for it.
        if (timer.taskId != null) {
            TextButton(onClick = FocusScreenOpenTaskAction(onOpenTask, timer), Modifier.fillMaxWidth(), content = taskButtonContent(colors))
        }
    }
}
