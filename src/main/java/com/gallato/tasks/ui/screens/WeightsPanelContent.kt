/*
 * Builds a ColumnScope lambda that shows the four PriorityWeights fields (level, deadline, age and
 * unblocks) as stat tiles in one full-width row. Each value is shown through toString, and no tile
 * is highlighted.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallato.tasks.data.PriorityWeights
import com.gallato.tasks.ui.StatTile

/** Shows the current priority weights as a row of stat tiles. */
@Composable
internal fun columnWeightsPanelContent(
    weights: PriorityWeights,
): @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f on every tile divides the row evenly, with the same 7dp spacing as the top
        // panel's summary row.
        StatTile("Level", weights.level.toString(), null, modifier = Modifier.weight(1f))
        StatTile("Deadline", weights.deadline.toString(), null, modifier = Modifier.weight(1f))
        StatTile("Age", weights.age.toString(), null, modifier = Modifier.weight(1f))
        StatTile("Unblocks", weights.unblocks.toString(), null, modifier = Modifier.weight(1f))
    }
}
