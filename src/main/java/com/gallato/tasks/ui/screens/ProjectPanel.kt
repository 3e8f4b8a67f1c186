/*
 * Renders one project's summary card inside a column: colour stripe, name and counts, progress
 * bar, next-task label and action buttons. It keeps no state of its own. Selection, dialogs and
 * delete confirmation are all driven by writing to MutableState holders owned by the caller. Task
 * completion goes straight to the store, and new tasks go to the onNewTask callback. Counts,
 * minutes, percentage and next task all come from the precomputed stats.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Project
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.ProgressLine
import com.gallato.tasks.ui.hexColor
import kotlin.math.roundToInt

@Composable
internal fun ColumnScope.ProjectPanel(
  stats: ProjectStats,
  project: Project,
  isSelected: Boolean,
  selected: MutableState<String?>,
  colors: AgendaColors,
  dialogId: MutableState<String?>,
  dialogOpen: MutableState<Boolean>,
  onNewTask: (String) -> Unit,
  store: AgendaStore,
  notify: (String) -> Unit,
  deleteConfirm: MutableState<String?>
) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // A 3dp by 34dp stripe in the project's colour; the 999dp corner radius rounds its ends into a
    // pill.
    Box(
      modifier = Modifier.width(3.dp).size(3.dp, 34.dp).clip(RoundedCornerShape(999.dp)).background(hexColor(project.color))
    )
    Spacer(modifier = Modifier.width(9.dp))
    // Tapping the name area toggles selection: it clears selected to null when this project is
    // already selected, otherwise it stores this project's id. weight(1f) takes the spare width,
    // pushing the menu button to the end.
    Column(
      modifier = Modifier.weight(1f).clickable { selected.value = if (isSelected) null else project.id },
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Text(text = project.name, color = colors.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
      // With 3 open and 5 done tasks this reads "3 open · 5 done · " followed by the week's
      // minutes formatted by Dates.fmtMinutes.
      Text(text = "${stats.open.size} open · ${stats.done.size} done · ${Dates.fmtMinutes(stats.mins)} this week", color = colors.muted, fontSize = 9.5.sp)
    }
    // The id is written before the open flag, so whatever reacts to dialogOpen finds dialogId
    // already pointing at this project.
    IconButton(
      onClick = { dialogId.value = project.id; dialogOpen.value = true },
      modifier = Modifier.size(30.dp),
    ) { Icon(Icons.Filled.MoreVert, "Edit project", tint = colors.muted, modifier = Modifier.size(18.dp)) }
  }
  Spacer(modifier = Modifier.size(8.dp))
  ProgressLine(stats.pct, hexColor(project.color))
  Row(modifier = Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // pct is scaled by 100 and rounded, so 0.375 shows "38% complete".
    Text(text = "${(stats.pct * 100).roundToInt()}% complete", color = colors.muted, fontSize = 9.5.sp)
    Spacer(modifier = Modifier.weight(1f))
    val nextLabel = if (stats.next == null) "Nothing open" else "Next: " + stats.next!!.title
    // Sharing weight with the spacer caps this label at half the row, and a long title is cut to
    // one line with an ellipsis.
    Text(text = nextLabel, modifier = Modifier.weight(1f), color = if (stats.next != null) colors.accent else colors.faint, fontSize = 9.5.sp, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
  }
  Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
    TextButton(onClick = { onNewTask(project.id) }) { Text("Add task", color = colors.accent, fontSize = 11.sp) }
    // Shown only when a next task exists; it sets that task's status to "done" in the store and
    // then reports "Completed".
    if (stats.next != null) TextButton(onClick = { store.setStatus(stats.next!!.id, "done"); notify("Completed") }) { Text("Complete next", color = colors.positive, fontSize = 11.sp) }
    Spacer(modifier = Modifier.weight(1f))
    // Delete only records the project id in deleteConfirm; the actual removal is left to whatever
    // reads that state.
    TextButton(onClick = { deleteConfirm.value = project.id }) { Text("Delete", color = colors.negative, fontSize = 11.sp) }
  }
}
