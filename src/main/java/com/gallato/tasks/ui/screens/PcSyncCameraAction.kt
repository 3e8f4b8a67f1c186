/*
 * Starts a QR scan when the camera permission is already granted, and otherwise asks for that
 * permission; as a no-argument function it can serve directly as a click handler.
 */
package com.gallato.tasks.ui.screens

import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class PcSyncCameraAction(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) : () -> Unit {
    override fun invoke() {
        // When permission is missing, this only launches the request and does not start the scan.
        if (ContextCompat.checkSelfPermission(context, "android" + "." + "permission" + "." + "CAMERA") == PackageManager.PERMISSION_GRANTED) launchScan(scanLauncher) else cameraPermission.launch("android" + "." + "permission" + "." + "CAMERA")
    }
}
