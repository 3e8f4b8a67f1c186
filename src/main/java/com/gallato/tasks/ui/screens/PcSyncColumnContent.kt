/*
 * Builds the PC sync panel from state the caller owns. The host, port and code fields read their
 * values from the passed MutableStates and write back through change handlers. The `pc` object
 * drives the rest of the panel: `busy` disables both actions and shows a progress bar, `phase`
 * picks the button label and the banner colour, `message` fills the banner, and `linked` decides
 * whether the first-link note appears. The merge option does nothing but raise
 * `confirmMergeState`.
 */
package com.gallato.tasks.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.PcSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Banner
import com.gallato.tasks.ui.TextInput
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the "PC" panel column: camera QR scan, host / port / code
 * fields, the two sync actions, progress + status, and the first-link
 * note with its merge option.
 */
@Composable internal fun ColumnScope.PcSyncColumnContent(
    colors: AgendaColors,
    pc: PcSync,
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    codeState: MutableState<String>,
    scope: CoroutineScope,
    notify: (String) -> Unit,
    confirmMergeState: MutableState<Boolean>,
) {
    // PcSyncCameraAction builds the click handler from the context and both launchers. The
    // launchers are registered by the caller, so their results arrive there rather than in this
    // function.
    Button(
        onClick = PcSyncCameraAction(context, cameraPermission, scanLauncher),
        modifier = Modifier.fillMaxWidth(),
        content = { Text("Scan QR code") },
    )
    Text(
        "The QR code fills in the address, port and pairing code for you. You can still type them below.",
        color = colors.muted,
        fontSize = 10.sp,
        modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
    )

    // `remember` has no keys, so the handler is created once and stays bound to the `hostState`
    // from the first composition, even if a different state object is passed in later.
    TextInput(
        value = hostState.value,
        onValueChange = remember { PcSyncHostChange(hostState) },
        placeholder = "PC address — e.g. 192.168.1.20",
    )
    // The 1 : 1.2 weights split the width left after the 8dp gap, so the port field gets 1/2.2,
    // about 45%, and the code field about 55%.
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            TextInput(
                value = portState.value,
                onValueChange = remember { PcSyncPortFilter(portState) },
                placeholder = "Port",
                singleLine = true,
            )
        }
        Box(modifier = Modifier.weight(1.2f)) {
            // The code field follows the host field's pattern: PcSyncCodeFilter is remembered once
            // and writes into `codeState`.
            TextInput(
                value = codeState.value,
                onValueChange = remember { PcSyncCodeFilter(codeState) },
                placeholder = "Pairing code",
                singleLine = true,
            )
        }
    }
    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // PcSyncRunAction gets the same state, scope and notify arguments as the runSync call
        // beside it. Both buttons are disabled while `pc.busy` is true, so neither can start
        // another run mid-operation.
        OutlinedButton(
            onClick = PcSyncRunAction(pc, scope, hostState, portState, codeState, notify),
            modifier = Modifier.weight(1f),
            enabled = !pc.busy,
            content = { Text("Test connection") },
        )
        // The trailing lambda hands `pc.syncNow()` to runSync. The label reads "Syncing…" only in
        // the SYNCING phase; in any other busy phase the button stays disabled but still says
        // "Sync now".
        Button(
            onClick = { runSync(pc, scope, hostState, portState, codeState, notify) { pc.syncNow() } },
            modifier = Modifier.weight(1.4f),
            enabled = !pc.busy,
            content = { Text(if (pc.phase == SyncPhase.SYNCING) "Syncing…" else "Sync now") },
        )
    }
    if (pc.busy) {
        // This bar has no progress value, so it only signals that work is running.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        )
    }

    // A blank message hides both the spacer and the banner. When shown, ERROR gives the negative
    // colour and every other phase gives the accent colour.
    if (pc.message.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Banner(
            text = pc.message,
            color = if (pc.phase == SyncPhase.ERROR) colors.negative else colors.accent,
        )
    }

    // The note and the merge option appear only while `pc.linked` is false.
    if (!pc.linked) {
        Text(
            "First link copies the PC's agenda to this phone, so the demo data here is not pushed to the PC. After that, changes on both sides merge.",
            color = colors.faint,
            fontSize = 9.5.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The click only sets `confirmMergeState` to true; what follows is up to whoever reads
        // that state.
        TextButton(
            onClick = { confirmMergeState.value = true },
            content = { Text("Merge this phone into the PC instead", color = colors.accent, fontSize = 10.5.sp) },
        )
    }
}
