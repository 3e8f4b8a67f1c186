/*
 * Builds the phone screen that pairs with the desktop app and runs syncs with it. The host, port
 * and code are remembered Compose state, first filled from PcSync and then passed as the same
 * state holders to helpers and to runSync, which copies them into pc.configure before every sync.
 * Pairing goes from the camera-permission launcher to the scan launcher, then to
 * configureFromPairing and on to runSync. The merge and forget dialogs are opened and closed
 * through boolean state flags, and lastSyncLabel turns epoch milliseconds into local display text.
 */
package com.gallato.tasks.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.PcSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.History
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.gallato.tasks.ui.Banner

/**
 * Screen entry point. The connection fields and dialog flags live here, and the panel helpers get
 * the state holders themselves so they can read and change them.
 */
@Composable
fun PcSyncScreen(pc: PcSync, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The raw MutableState objects are kept so runSync and PcSyncColumnContent can share them with
    // the delegated vars below. remember has no key, so these values come from pc only on the
    // first composition. After pc changes, such as after a scan or forget, they must be copied
    // back by hand.
    val hostState = remember { mutableStateOf(pc.host) }
    val portState = remember { mutableStateOf(pc.port) }
    val codeState = remember { mutableStateOf(pc.code) }
    var host by hostState
    var port by portState
    var code by codeState
    var confirmForget by remember { mutableStateOf(false) }
    // Held as a state object so PcSyncColumnContent can raise the merge dialog that is drawn
    // further down in this composable.
    val confirmMergeState = remember { mutableStateOf(false) }
    var confirmMerge by confirmMergeState

    // A null or blank result, such as a cancelled scan, is ignored with no message. Any other text
    // must pass configureFromPairing before a sync starts.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (!contents.isNullOrBlank()) {
            if (pc.configureFromPairing(contents)) {
                // Copy the parsed values into the fields before runSync, which configures from
                // these fields; otherwise the old typed text would overwrite the pairing.
                host = pc.host; port = pc.port; code = pc.code
                notify("QR code read — connecting to the PC…")
                runSync(pc, scope, hostState, portState, codeState, notify) { pc.syncNow() }
            } else {
                notify("That QR code is not an Emit pairing code")
            }
        }
    }

    // PcSyncColumnContent receives this launcher, so the camera permission is asked for before
    // scanning. The scanner only opens when the user grants it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchScan(scanLauncher)
        } else {
            notify("Camera permission is needed to scan the QR code")
        }
    }

    // Keyed on Unit, so the Wi-Fi refresh runs once each time the screen enters composition and
    // not on every recomposition.
    LaunchedEffect(Unit) { pc.refreshWifi() }

    ScreenScroll {
        Panel(title = "PC connection", icon = Icons.Filled.PhoneAndroid) {
            PcSyncPanelContent(c, pc)
        }

        Panel(title = "Pair with the desktop", icon = Icons.Filled.Sync) {
            PcSyncColumnContent(
                c, pc, context, permissionLauncher, scanLauncher,
                hostState, portState, codeState, scope, notify, confirmMergeState,
            )
        }

        Panel(title = "Automatic", icon = Icons.Filled.Wifi) {
            // The switch shows pc.auto and hands each toggle straight to pc.setAutoSync, so the
            // setting lives in PcSync and not in this screen's state.
            SwitchRow("Auto-sync", pc.auto, pc::setAutoSync)
            Text("Sync starts once at launch and then every five minutes while Emit is open, but only when Tasks data changed and this phone is on the same Wi-Fi as the PC. Enable Auto-sync in Emit on the desktop first.", color = c.muted, fontSize = 10.sp)
        }

        Panel(title = "How to connect", icon = Icons.Filled.PhoneAndroid) {
            val steps = listOf(
                "Install Emit on the desktop, open Settings → Phone sync, and tick \u201cAllow phone sync.\u201d",
                "Tap \u201cShow QR code\u201d on the desktop.",
                "On this phone tap \u201cScan QR code\u201d and point the camera at it. That is all \u2014 live sync then runs automatically while both apps are open on the same Wi-Fi.",
                "On this phone, add tasks as usual. They appear on the desktop instantly and persist there, the same as if you had typed them there.",
                "Editing a task on the desktop updates this phone just as fast. Tap \u201cSync now\u201d above for an on-demand full sync \u2014 it takes the newer copy of each entry \u2014 or use \u201cUndo last sync\u201d to reverse the most recent sync, then sync again to merge fresh entries from the PC or desktop.",
            )
            // forEachIndexed counts from zero, so index + 1 numbers the steps from 1 to 5.
            steps.forEachIndexed { index, step ->
                Text("${index + 1}. $step", fontSize = 12.sp, color = c.muted, lineHeight = 17.sp)
            }
            Text("Forget the saved PC address and pairing code. Your tasks on this phone are not deleted. This lets you pair with a different computer.", color = c.muted, fontSize = 10.sp)
            // Disabled while a sync is running, so the saved address cannot be cleared halfway
            // through a sync.
            OutlinedButton(onClick = { confirmForget = true },
                enabled = pc.phase != SyncPhase.SYNCING) {
                Icon(Icons.Filled.Delete, contentDescription = null, tint = c.negative)
                Text("Forget this PC", color = c.negative)
            }
        }
    }

    // A confirmed merge calls syncNow with "merge", and runSync first saves the values currently
    // typed in the fields.
    if (confirmMerge) {
        ConfirmDialog(
            title = "Merge this phone into the PC?",
            message = "Entries on this phone are added to the PC; when both have the same entry, the PC version wins. This includes any demo entries left on the phone. Nothing is deleted from the PC.",
            confirmLabel = "Merge into PC",
            false,
            onConfirm = {
                runSync(pc, scope, hostState, portState, codeState, notify) { pc.syncNow("merge") }
            },
            onDismiss = { confirmMerge = false },
        )
    }

    // After pc.forget the fields are read back from pc, so the text boxes show whatever PcSync now
    // holds and not the old address.
    if (confirmForget) {
        ConfirmDialog(
            title = "Forget this PC?",
            message = "The address and pairing code are removed from this phone. Your PC data is untouched.",
            confirmLabel = "Forget",
            onConfirm = {
                pc.forget(); host = pc.host; port = pc.port; code = pc.code
                notify("PC forgotten")
            },
            onDismiss = { confirmForget = false },
        )
    }
}

// Saves the entered connection details, runs the action and reports a finished sync.
internal fun runSync(
    pc: PcSync,
    scope: CoroutineScope,
    host: MutableState<String>,
    port: MutableState<String>,
    code: MutableState<String>,
    notify: (String) -> Unit,
    action: suspend () -> Unit,
) {
    // configure runs at once, before the coroutine starts. The sync therefore uses the values as
    // they were at the tap, even if the fields are edited while it runs.
    pc.configure(host.value, port.value, code.value)
    scope.launch {
        action()
        // Only a finished outcome is reported. If the phase is still SYNCING or any other value
        // when action returns, no message is shown.
        if (pc.phase == SyncPhase.OK || pc.phase == SyncPhase.ERROR) {
            notify(pc.message)
        }
    }
}

/**
 * Sets up the scanner to accept QR codes only, with the beep off and the orientation free to
 * follow the device, then hands the options to the activity-result launcher.
 */
internal fun launchScan(scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    val options = ScanOptions().apply {
        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        setPrompt("Scan the QR code in Emit → Settings → Phone sync")
        setBeepEnabled(false)
        setOrientationLocked(false)
    }
    scanLauncher.launch(options)
}

/**
 * Formats ms in the device's time zone as an unpadded day number, a short month name and 24-hour
 * hours and minutes. If any exception is thrown while formatting, runCatching turns it into an
 * empty string, so callers always get a String.
 */
internal fun lastSyncLabel(ms: Long): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM, HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(ms))
}.getOrDefault("")
