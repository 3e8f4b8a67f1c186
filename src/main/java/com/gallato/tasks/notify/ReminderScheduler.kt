package com.gallato.tasks.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Reminder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Puts each reminder on the AlarmManager; ReminderReceiver posts it when it fires. */
object ReminderScheduler {
    private fun intent(context: Context, reminder: Reminder): PendingIntent =
        PendingIntent.getBroadcast(
            context, reminder.id.hashCode(),
            Intent(context, ReminderReceiver::class.java)
                .putExtra("id", reminder.id)
                .putExtra("title", reminder.title),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun schedule(context: Context, reminder: Reminder) {
        val at = parseMillis(reminder.at) ?: return
        val alarms = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val pending = intent(context, reminder)
        // Exact alarms only where the system allows them; otherwise the system may defer it a little.
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    fun cancel(context: Context, reminder: Reminder) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(intent(context, reminder))
    }

    /** Reminders whose time has passed are not fired again. */
    fun rescheduleAll(context: Context, reminders: List<Reminder>) {
        val now = System.currentTimeMillis()
        reminders.filter { (parseMillis(it.at) ?: 0L) > now }.forEach { schedule(context, it) }
    }

    /** Reminder.at is an Instant text ("…Z") or a local date-time text; null when it is neither. */
    fun parseMillis(at: String): Long? =
        runCatching { Instant.parse(at).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
}

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        Notifications.notify(context, id.hashCode(), "Reminder", intent.getStringExtra("title") ?: "")
        // The running app's store takes the mark, since it saves over the state file; with no app
        // running, a store loaded from the file marks it and saves it back.
        val live = store
        if (live != null) live.markReminderFired(id)
        else AgendaStore(context.applicationContext).run { markReminderFired(id); saveNow() }
    }

    companion object {
        /** The store of the running MainActivity, or null when none runs. */
        var store: AgendaStore? = null
    }
}
