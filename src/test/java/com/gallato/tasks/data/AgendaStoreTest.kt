/*
 * Robolectric tests that drive AgendaStore against the test application. They cover first-run
 * seeding and saving to agenda-state.json, export and import of the JSON text, repeating tasks and
 * the carry-over of overdue ones, reminders on the shadow AlarmManager and the notification posted
 * by ReminderReceiver, and a focus round that runs out. Each test builds its own AgendaStore.
 * Where a result must be read back from disk, saveNow is called first and a second AgendaStore is
 * built on the same application.
 */
package com.gallato.tasks.data

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.gallato.tasks.notify.ReminderReceiver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgendaStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Where the store's state is expected on disk. The first test needs the file to be absent
     * before any store is built and present right after the first one is.
     */
    private val stateFile = File(app.filesDir, "agenda-state.json")

    @Test
    fun firstRunSeedsAndEditsSurviveANewStore() {
        assertFalse(stateFile.exists())
        val store = AgendaStore(app)
        assertTrue(store.state.seeded)
        assertTrue(store.state.tasks.isNotEmpty())
        assertTrue(stateFile.exists())

        val id = store.state.tasks.first().id
        store.updateTask(id) { title = "Edited title" }
        // The edit is saved before the second store is built, so `again` reads it back from the
        // file and not from the first store.
        store.saveNow()
        val again = AgendaStore(app)
        assertEquals("Edited title", again.task(id)?.title)
        assertEquals(store.state.tasks.size, again.state.tasks.size)
    }

    @Test
    fun exportImportRoundTripsAndBadInputChangesNothing() {
        val store = AgendaStore(app)
        val exported = store.exportJson()
        store.resetEmpty()
        assertTrue(store.importJson(exported))
        // Equal text shows that the import restored everything export wrote, not just the task
        // list.
        assertEquals(exported, store.exportJson())

        assertFalse(store.importJson("{not json"))
        // A document that parses but holds only tasks is refused too. The export after both
        // failures still matches, so a rejected import leaves the state as it was.
        assertFalse(store.importJson("{\"tasks\": []}"))
        assertEquals(exported, store.exportJson())
    }

    @Test
    fun completingARepeatingTaskSpawnsTheNextAndCarryOverMovesOverdue() {
        val store = AgendaStore(app)
        val today = store.today()
        val weekly = store.addTask(Task(title = "Water plants", due = today, repeat = RepeatRule("every", 1, "week")), schedule = false)
        store.toggleTask(weekly.id)
        // single also checks that toggling left exactly one open copy. Its due is a week on, from
        // the rule of every 1 week.
        val next = store.state.tasks.single { it.title == "Water plants" && it.status == "todo" }
        assertEquals(Dates.addDays(today, 7), next.due)

        val late = store.addTask(Task(title = "Late report", due = Dates.addDays(today, -3)), schedule = false)
        val done = store.addTask(Task(title = "Old done", due = Dates.addDays(today, -3), status = "done"), schedule = false)
        // The count is only checked to be at least one, since other tasks in the store may be
        // moved as well.
        assertTrue(store.carryOver(today, today) >= 1)
        assertEquals(today, store.task(late.id)?.due)
        assertEquals(1, store.task(late.id)?.postponeCount)
        // The late task moves to today and counts one postponement. The done task, though also
        // three days old, keeps its date.
        assertEquals(Dates.addDays(today, -3), store.task(done.id)?.due)
    }

    @Test
    fun reminderIsOnTheAlarmManagerAndItsReceiverPostsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = AgendaStore(app)
        val reminder = store.addReminder("Call the bank", System.currentTimeMillis() + 3_600_000)
        assertNotNull(reminder)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        // The alarm's trigger time, turned into an Instant's text form, must equal the reminder's
        // at string.
        assertEquals(reminder!!.at, java.time.Instant.ofEpochMilli(alarm.triggerAtTime).toString())

        store.saveNow()
        // The intent saved in the alarm's PendingIntent is handed straight to the receiver, as if
        // the alarm had fired.
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Call the bank", shadowOf(posted.single()).contentText)
        // With no app running, the mark lands in the saved state.
        assertTrue(AgendaStore(app).pendingReminders().isEmpty())

        store.deleteReminder(reminder.id)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aFocusRoundThatRunsOutLogsASessionAndNotifies() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = AgendaStore(app)
        store.state.settings.notifications = true
        val task = store.state.tasks.first { it.status != "done" }
        val sessions = store.state.sessions.size
        store.startTimer(task.id)
        // Moving endsAt a second into the past makes the next tick treat the round as run out.
        store.timer.endsAt = System.currentTimeMillis() - 1000
        store.tickTimer()

        assertEquals(sessions + 1, store.state.sessions.size)
        assertEquals(task.id, store.state.sessions.last().taskId)
        assertEquals(25, store.state.sessions.last().minutes)
        assertEquals("short", store.timer.mode)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Focus session complete", shadowOf(posted.single()).contentTitle)
    }
}
