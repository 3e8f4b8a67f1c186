/*
 * Renders one memo as a card: a header row with an optional pin marker, the title and a pin
 * button, an optional body preview, and a footer with a kind chip, tag chips and a relative date.
 * A click anywhere on the column goes to the handler built by EditMemoAndOpenDialog from memo,
 * editId and dialogOpen. The pin button's action comes from TogglePinAction with the store.
 * Content is an extension on ColumnScope, so it can only be called inside a Column.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.MEMO_KINDS
import com.gallato.tasks.data.Memo
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.InfoChip

internal class MemoCardContent(
    private val memo: Memo,
    private val editId: MutableState<String?>,
    private val dialogOpen: MutableState<Boolean>,
    private val colors: AgendaColors,
    private val store: AgendaStore,
) {
    @Composable
    fun ColumnScope.Content() {
        // The clickable modifier covers the whole card, but the pin IconButton takes its own
        // clicks.
        Column(Modifier.fillMaxWidth().clickable(onClick = EditMemoAndOpenDialog(memo, editId, dialogOpen))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spacer is drawn only with the icon, so unpinned titles start flush left.
                if (memo.pinned) {
                    Icon(Icons.Filled.PushPin, null, Modifier.size(13.dp), tint = colors.warning)
                    Spacer(Modifier.width(5.dp))
                }
                Text(
                    memo.title,
                    Modifier.weight(1f),
                    color = colors.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(TogglePinAction(store, memo), Modifier.size(28.dp)) { PinIconContent(memo, colors)() }
            }
            // A body of only whitespace is skipped, and with it the 3dp top gap.
            if (memo.body.isNotBlank()) Text(memo.body, Modifier.padding(top = 3.dp), color = colors.muted, fontSize = 10.5.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label is the second value of the first MEMO_KINDS pair whose first matches
                // memo.kind; an unknown kind shows "Note".
                InfoChip(MEMO_KINDS.firstOrNull { it.first == memo.kind }?.second ?: "Note", colors.accent, filled = true)
                // At most three tags are shown, in list order; five tags show only the first
                // three.
                for (tag in memo.tags.take(3)) InfoChip("#$tag")
                // The weighted spacer pushes the date to the right edge of the row.
                Spacer(Modifier.weight(1f))
                Text(Dates.relativeDay(memo.date), color = colors.faint, fontSize = 9.sp)
            }
        }
    }
}
