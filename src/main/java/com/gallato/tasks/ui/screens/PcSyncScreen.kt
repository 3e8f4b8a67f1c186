package com.gallato.tasks.ui.screens

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.gallato.tasks.data.PcSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgButton
import com.gallato.tasks.ui.AgField
import com.gallato.tasks.ui.Banner
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.FilterPill
import com.gallato.tasks.ui.FilterRow
import com.gallato.tasks.ui.GapH
import com.gallato.tasks.ui.GapW
import com.gallato.tasks.ui.Label
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Muted
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun PcSyncScreen(pc: PcSync, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These fields are seeded from pc only on first composition; later changes inside pc reach
    // them only where they are copied back explicitly, as after pairing or forgetting.
    var host by remember { mutableStateOf(pc.host) }
    var port by remember { mutableStateOf(pc.port) }
    var code by remember { mutableStateOf(pc.code) }
    var confirmForget by remember { mutableStateOf(false) }
    var confirmMerge by remember { mutableStateOf(false) }

    // Saves the entered connection details, runs the action and reports a finished sync.
    fun withSave(action: suspend () -> Unit) {
        pc.configure(host, port, code)
        scope.launch {
            action()
            // Only a finished outcome is reported; any other phase left by the action produces no
            // message.
            if (pc.phase == SyncPhase.OK || pc.phase == SyncPhase.ERROR) {
                notify(pc.message)
            }
        }
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        // A null or blank result, such as a cancelled scan, is ignored without a message.
        if (!contents.isNullOrBlank()) {
            // False means the scanned text was not accepted as a pairing code; nothing is
            // configured then.
            if (pc.configureFromPairing(contents)) {
                // Copy the parsed values into the fields before withSave, which configures from
                // these fields; otherwise the old typed text would overwrite the pairing.
                host = pc.host; port = pc.port; code = pc.code
                notify("QR code read — connecting to the PC…")
                withSave { pc.syncNow() }
            } else {
                notify("That QR code is not an Emit pairing code")
            }
        }
    }

    fun launchScan() {
        val options = ScanOptions().apply {
            // Limiting the scanner to QR codes keeps other barcodes from being read as pairing
            // data.
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt("Scan the QR code in Emit → Settings → Phone sync")
            setBeepEnabled(false)
            setOrientationLocked(false)
        }
        scanLauncher.launch(options)
    }

    // On grant the scan starts straight away, so the user does not have to tap again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchScan()
        } else {
            notify("Camera permission is needed to scan the QR code")
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { pc.refreshWifi() }

    ScreenScroll {
        Panel(title = "PC connection", icon = Icons.Filled.PhoneAndroid) {
            val lastSync = pc.lastSyncAt
            // Zero means no sync has been recorded, so the status row is hidden.
            if (lastSync > 0L) {
                Row(verticalAlignment = Alignment.Top) {
                    // Any result other than "ok" is treated as a failure, and the message is shown
                    // below.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(if (pc.lastResult == "ok") c.priorityB else c.overdue))
                    GapW(9.dp)
                    Column(Modifier.weight(1f)) {
                        Text("Last sync ${lastSyncLabel(lastSync)}", fontSize = 13.5.sp, fontWeight = FontWeight.Medium, color = c.ink)
                        if (pc.lastResult != "ok") {
                            Spacer(Modifier.height(2.dp))
                            Text(pc.message, fontSize = 11.sp, color = c.overdue)
                        }
                    }
                }
                GapH(6.dp)
            }

            when {
                !pc.isSameWifi -> Banner("This phone's Wi-Fi is off or not connected.")
                pc.needsPairing -> Banner("Scan the QR code on the PC to pair — no typing needed.")
            }
        }

        Panel(title = "Pair with the desktop", icon = Icons.Filled.Sync) {
            // Checks the permission first so an already granted camera skips the system request.
            AgButton("Scan QR code", onClick = {
                val granted = ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    launchScan()
                } else {
                    permissionLauncher.launch(android.Manifest.permission.CAMERA)
                }
            }, icon = Icons.Filled.PhoneAndroid, primary = true,
                enabled = pc.phase != SyncPhase.WORKING)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).height(1.dp).background(c.lineStrong))
                GapW(10.dp)
                Text("or enter manually", fontSize = 10.sp,
                    modifier = Modifier.padding(0.dp))
                GapW(10.dp)
                Box(Modifier.weight(1f).height(1.dp).background(c.lineStrong))
            }
            // Read once so both sync buttons below use the same Wi-Fi state.
            val sameWifi = pc.isSameWifi
            Label("PC address")
            AgField(host) { host = it }
            Label("Port")
            AgField(port) { port = it }
            Label("Password shown on the PC")
            AgField(code) { code = it }
            GapH(4.dp)
            // Gated on the typed fields, since this button saves them before syncing.
            AgButton("Pair and sync", onClick = { withSave { pc.syncNow() } }, primary = true,
                enabled = code.isNotBlank() && host.isNotBlank() && sameWifi && pc.phase != SyncPhase.WORKING)

            fun sync() = withSave { pc.syncNow() }
            // Gated on the values already saved in pc rather than on the fields being edited.
            AgButton(if (pc.isSyncing) "Syncing…" else "Sync now", onClick = ::sync,
                icon = Icons.Filled.Sync, primary = true,
                enabled = pc.code.isNotBlank() && pc.host.isNotBlank() && sameWifi)
            AgButton(
                if (pc.code.isBlank()) "Scan this code into the PC" else "Merge entire task library into the PC",
                onClick = { confirmMerge = true },
                enabled = pc.code.isNotBlank() && pc.host.isNotBlank() && pc.isSameWifi && pc.phase != SyncPhase.WORKING)
            AgButton("Use previous backup", onClick = { withSave { pc.useLatestBackup() } },
                icon = Icons.Filled.History, enabled = pc.phase != SyncPhase.WORKING)
            AgButton("Undo last sync", onClick = { withSave { pc.reverseSync() } },
                enabled = pc.phase != SyncPhase.WORKING)
        }

        Panel(title = "Automatic", icon = Icons.Filled.Wifi) {
            FilterRow {
                FilterPill("Auto-sync on launch", pc.autoSyncOnLaunch, { pc.setAutoSyncOnLaunch(!pc.autoSyncOnLaunch) })
                FilterPill("Auto every 5 min", pc.autoSyncPeriodic, { pc.setAutoSyncPeriodic(!pc.autoSyncPeriodic) })
            }
            Muted("Sync starts once at launch and then every five minutes while Emit is open, but only when Tasks data changed and this phone is on the same Wi-Fi as the PC. Enable Auto-sync in Emit on the desktop first.")
        }

        Panel(title = "How to connect", icon = Icons.Filled.PhoneAndroid) {
            val steps = listOf(
                "Install Emit on the desktop, open Settings → Phone sync, and tick \u201cAllow phone sync.\u201d",
                "Tap \u201cShow QR code\u201d on the desktop.",
                "On this phone tap \u201cScan QR code\u201d and point the camera at it. That is all \u2014 live sync then runs automatically while both apps are open on the same Wi-Fi.",
                "On this phone, add tasks as usual. They appear on the desktop instantly and persist there, the same as if you had typed them there.",
                "Editing a task on the desktop updates this phone just as fast. Tap \u201cSync now\u201d above for an on-demand full sync \u2014 it takes the newer copy of each entry \u2014 or use \u201cUndo last sync\u201d to reverse the most recent sync, then sync again to merge fresh entries from the PC or desktop.",
            )
            steps.forEachIndexed { index, step ->
                Text("${index + 1}. $step", fontSize = 12.sp, color = c.inkDim, lineHeight = 17.sp)
            }
            Muted("Forget the saved PC address and pairing code. Your tasks on this phone are not deleted. This lets you pair with a different computer.")
            AgButton("Forget this PC", onClick = { confirmForget = true }, icon = Icons.Filled.Delete,
                danger = true, enabled = pc.phase != SyncPhase.WORKING)
        }
    }

    if (confirmMerge) {
        ConfirmDialog(
            title = "Merge this phone into the PC?",
            body = "Entries on this phone are added to the PC; when both have the same entry, the PC version wins. This includes any demo entries left on the phone. Nothing is deleted from the PC.",
            confirmLabel = "Merge into PC",
            false,
            onConfirm = {
                withSave { pc.mergeSync() }
            },
            onDismiss = { confirmMerge = false },
        )
    }

    if (confirmForget) {
        ConfirmDialog(
            title = "Forget this PC?",
            body = "The address and pairing code are removed from this phone. Your PC data is untouched.",
            confirmLabel = "Forget",
            onConfirm = {
                pc.forget(); host = pc.host; port = pc.port; code = pc.code
                notify("PC forgotten")
            },
            onDismiss = { confirmForget = false },
        )
    }
}

/**
 * Formats in the device time zone with the default locale, so 0 shows as "1 Jan, 00:00" when that
 * zone is UTC; any formatting failure yields an empty label instead of throwing.
 */
private fun lastSyncLabel(ms: Long): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM, HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(ms))
}.getOrDefault("")
