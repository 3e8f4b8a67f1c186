package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.TextInput

/**
 * Task entry of the assistant panel: a text input for one task per line,
 * an "Add" button that is enabled only while the input is not blank, and a
 * caption with an example of the quick-add syntax.
 */
@Composable
fun ColumnScope.AssistantScreenColumnContent(
  thought: MutableState<String>,
  colors: AgendaColors,
  notify: (String) -> Unit,
  store: AgendaStore,
  today: String,
) {
  // Remembered so TextInput gets the same callback instance on every recomposition.
  TextInput(
    thought.value,
    remember { { value: String -> thought.value = value } },
    placeholder = "One task per line — quick-add syntax works",
    singleLine = false,
  )
  Row(
    Modifier.padding(top = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Clearing the input makes the button disabled again on the next recomposition.
    TextButton(
      onClick = {
        // Each non-blank line becomes a task, read with the quick-add syntax.
        val lines = thought.value.lines().filter { it.isNotBlank() }
        thought.value = ""; notify("${lines.count { store.addFromQuickAdd(it) != null }} tasks added")
      },
      enabled = thought.value.isNotBlank(),
    ) { Text("Add", color = colors.accent) }
    // Centred against the button, overriding the row's top alignment.
    Text(
      "Example: Draft proposal #client !high by fri 17:00 ~45m",
      Modifier.align(Alignment.CenterVertically),
      color = colors.faint,
      fontSize = 9.sp,
    )
  }
}
