/*
 * Draws the sync status block inside a column. One row holds a coloured dot, a status label and a
 * network label. Below it come a fixed explanation, a setup hint while sync is unconfigured, and
 * the last sync time once one exists. Every value is read from the PcSync object, so the panel
 * only displays state and changes nothing.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.PcSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgendaColors

@Composable
internal fun ColumnScope.PcSyncPanelContent(colors: AgendaColors, pc: PcSync) {
    // Status row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(8.dp).background(
                when {
                    // Busy is checked before phase, so a running sync shows the accent colour even
                    // when the previous result was OK or ERROR.
                    pc.busy -> colors.accent
                    pc.phase == SyncPhase.OK -> colors.positive
                    pc.phase == SyncPhase.ERROR -> colors.negative
                    else -> colors.faint
                }, CircleShape
            )
        )
        Spacer(Modifier.width(7.dp))
        Text(
            when {
                // This uses the same order as the dot, so the label and the colour always agree.
                pc.busy -> "Working…"
                pc.phase == SyncPhase.OK -> "Connected"
                pc.phase == SyncPhase.ERROR -> "Needs attention"
                else -> "Not connected yet"
            },
            color = colors.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // Wi-Fi takes priority over online, so with both true it reads "Wi-Fi / LAN". The colour
        // is positive when either is true and negative only when neither is.
        Text(
            if (pc.wifi) "Wi-Fi / LAN" else if (pc.online) "Online" else "No network",
            color = if (pc.wifi || pc.online) colors.positive else colors.negative,
            fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    Text(
        "On the same Wi-Fi the phone talks straight to the PC. With a hosted server " +
                "address it works from any connection. Only your own agenda is exchanged.",
        color = colors.muted, fontSize = 10.5.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    // The setup hint shows only while the sync is not configured.
    if (!pc.configured) {
        Text(
            "On the PC open Settings → Phone sync and copy the address and pairing code.",
            color = colors.accent, fontSize = 10.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    // A lastSyncAt of zero or less hides this line. The PC name is appended after a dot only when
    // it is not blank.
    if (pc.lastSyncAt > 0) {
        Text(
            "Last sync ${lastSyncLabel(pc.lastSyncAt)}" +
                    if (pc.pcName.isNotBlank()) " · ${pc.pcName}" else "",
            color = colors.faint, fontSize = 9.5.sp,
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}
