/*
 * Draws one column of a task board from a list of tasks handed in by the caller. It shows a header
 * with the column label and task count, a placeholder when the list is empty, a row per task and a
 * closing "new task" button. Opening and creating tasks go back through the callbacks. Status
 * changes are written straight to the shared store.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.TaskRow

/**
 * The label is only displayed, while status only decides whether each row gets the "→ To do"
 * button.
 */
internal class TasksScreenColumnContent(
    private val items: List<Task>,
    private val c: AgendaColors,
    private val onNewTask: () -> Unit,
    private val label: String,
    private val store: AgendaStore,
    private val status: String,
    private val onOpenTask: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
             Column(
            modifier = Modifier.padding(9.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Column header: label + count.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) makes the label fill the leftover width, which pushes the count to
                // the right edge of the header.
                Text(
                    label,
                    color = c.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    items.size.toString(),
                    color = c.muted,
                    fontSize = 10.sp,
                )
            }
            // An empty column keeps its header, which reads "0", and the new-task button, and adds
            // this note between them.
            if (items.isEmpty()) {
                Text(
                    "Nothing here",
                    color = c.faint,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            for (t in items) {
                Column {
                    // Each row's click lambda captures that task's id, so opening a task is left
                    // to the caller through onOpenTask.
                    TaskRow(t, store, { onOpenTask(t.id) })
                    // Tasks outside the "todo" column can be sent back to it.
                    if (status != "todo") {
                        TextButton(
                            onClick = { store.setStatus(t.id, "todo") },
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            Text(
                                "→ To do",
                                color = c.faint,
                                fontSize = 9.sp,
                            )
                        }
                    }
                }
            }
            // The button is always shown and carries no column information, so any default status
            // is up to onNewTask.
            OutlinedButton(
                onClick = onNewTask,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "+ new task",
                    fontSize = 10.sp,
                )
            }
        }
    }
}
