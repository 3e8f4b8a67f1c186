/*
 * Posts the app's notifications and plays a short beep. notify returns early when the Android 13+
 * permission is missing, then makes sure the channel exists and builds an auto-cancelling
 * notification whose tap opens the app's launch activity. ensureChannel can run before every post
 * because creating a channel whose id already exists does not add a second one.
 */
package com.gallato.tasks.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** The app's one notification channel: reminders and finished focus rounds. */
object Notifications {
    private const val CHANNEL = "agenda"

    fun ensureChannel(context: Context) {
        // Notification channels only exist from API 26; on older systems the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Reminders and timer", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Posts nothing when the user has not allowed notifications. */
    fun notify(context: Context, id: Int, title: String, body: String) {
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant, so without it nothing is
        // built or posted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannel(context)
        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent;
        // if the package has no launch intent, an empty Intent is used instead.
        val open = PendingIntent.getActivity(
            context, 0,
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Any exception thrown while posting is swallowed, so a failed post never reaches the
        // caller.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    fun beep() {
        runCatching {
            // Plays a 300 ms beep at volume 80 of 100 on the notification stream; any failure to
            // create the generator is ignored.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
        }
    }
}
