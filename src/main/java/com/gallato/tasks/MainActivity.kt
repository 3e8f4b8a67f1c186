/*
 * Hosts the agenda screen. onCreate builds one AgendaStore and shares it with ReminderReceiver's
 * static field and with both sync objects, then renders the Compose tree, themed from the store's
 * settings. The lifecycle callbacks switch the syncs' foreground flag on resume and pause, and
 * save the store on stop and on destroy. On Android 13 and later, notification permission is
 * requested at most once, and a shared-preferences flag records that it was asked.
 */
package com.gallato.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.PcSync
import com.gallato.tasks.notify.ReminderReceiver
import com.gallato.tasks.ui.AgendaApp
import com.gallato.tasks.ui.AgendaTheme

class MainActivity : ComponentActivity() {
    lateinit var accountSync: AccountSync
    lateinit var pcSync: PcSync
    lateinit var store: AgendaStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AgendaStore(applicationContext)
        // ReminderReceiver reads the store through this static field; onDestroy clears it only
        // while it still points at this instance.
        ReminderReceiver.store = store
        accountSync = AccountSync(applicationContext, store)
        pcSync = PcSync(applicationContext, store)
        setContent {
            // Read the version so that store changes trigger recomposition
            store.version
            val settings = store.state.settings
            // Any theme value other than "light", including an empty or unknown one, selects the
            // dark palette.
            val dark = settings.theme != "light"
            AgendaTheme(dark = dark) {
                // SideEffect runs after every committed composition, so the bar colours and icon
                // contrast follow theme changes; dark icons are requested only over the light
                // background.
                SideEffect {
                    window.statusBarColor = if (dark) 0xFF131722.toInt() else 0xFFF7F4FF.toInt()
                    window.navigationBarColor = if (dark) 0xFF131722.toInt() else 0xFFF7F4FF.toInt()
                    val ic = WindowCompat.getInsetsController(window, window.decorView)
                    ic.isAppearanceLightStatusBars = !dark
                    ic.isAppearanceLightNavigationBars = !dark
                }
                AgendaApp(store = store, accountSync = accountSync, pcSync = pcSync)
                // Ask for notification permission once; if the user denies, it is
                // not requested again automatically.
                val context = this@MainActivity
                val launcher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { }
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        val granted = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                        val prefs = context.getSharedPreferences("agenda-app", Context.MODE_PRIVATE)
                        val asked = prefs.getBoolean("askedNotifications", false)
                        if (!granted && !asked) {
                            // The flag is stored before launching, so even a dismissed dialog
                            // counts as asked.
                            prefs.edit().putBoolean("askedNotifications", true).apply()
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized guards avoid UninitializedPropertyAccessException if onCreate never
        // assigned these fields.
        if (::accountSync.isInitialized) accountSync.foreground = true
        if (::pcSync.isInitialized) pcSync.foreground = true
    }

    override fun onPause() {
        if (::accountSync.isInitialized) accountSync.foreground = false
        if (::pcSync.isInitialized) pcSync.foreground = false
        super.onPause()
    }

    override fun onStop() {
        // Saving here persists pending changes while the activity is hidden, since onDestroy is
        // not guaranteed to follow.
        if (::store.isInitialized) store.saveNow()
        super.onStop()
    }

    override fun onDestroy() {
        if (::store.isInitialized) store.saveNow()
        // The identity check keeps an older instance being destroyed from clearing a store that a
        // newer instance has already installed.
        if (ReminderReceiver.store === store) ReminderReceiver.store = null
        super.onDestroy()
    }
}
