/*
 * Shows an editable weekly reflection note tied to the caller's MutableState, followed by a
 * caption showing the range.from date the note is keyed to.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.TextInput

@Composable
internal fun ColumnScope.NoteSection(
    range: PeriodRange,
    colors: AgendaColors,
    noteText: MutableState<String>,
) {
    // The remembered setter keeps the same lambda across recompositions, and each edit writes
    // straight into noteText, which supplies the next displayed value.
    TextInput(
        noteText.value, remember<(String) -> Unit> { { noteText.value = it } },
        "What worked? What pulled focus? One change for next week…",
        false,
    )
    Text(
        "Saved per week (keyed to ${range.from}).",
        modifier = Modifier.padding(top = 5.dp),
        color = colors.faint, fontSize = 9.sp,
    )
}
