/*
 * Tests the panels of the Today screen under Robolectric: summary tiles, overdue banner, top
 * three, plan, habits, reminders, daily note, week strip and goals. Each test empties the store,
 * signs up against a local AccountServer, seeds data through AgendaStore, waits for idle, and then
 * checks both the screen and the store. Where a snackbar could cover a control, quiet lets it time
 * out first. Fired reminders and the daily note are also checked after the activity is recreated.
 */
package com.gallato.tasks

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.screens.greeting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()
    private val today = Dates.today()
    /**
     * Tasks due yesterday count as overdue for the banner and summary.
     */
    private val yesterday = Dates.addDays(today, -1)

    @After fun stop() = server.stop()

    /** Empties the demo agenda, then signs up, so each test sees only what it adds. */
    private fun signedInEmpty(): AgendaStore {
        // Emptying happens before signUp, so the gate lifts onto a Today screen with no demo data.
        val store = app.activity.store
        store.resetEmpty()
        app.signUp(server)
        return store
    }

    private fun AgendaStore.add(title: String, due: String?) = addTask(Task(title = title, due = due), schedule = false)

    /**
     * Scrolls first because most panels sit below the fold of the Today list.
     */
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    /** Lets the snackbar go away, so it does not cover the buttons at the bottom. */
    private fun quiet() = app.mainClock.advanceTimeBy(10_000)

    /** Fills and saves the Reminders panel's add form. */
    private fun addReminder(title: String, date: String, time: String) {
        click("Add")
        app.onNodeWithText("Remind me to…").performTextInput(title)
        app.onNodeWithText("Date").performTextReplacement(date)
        app.onNodeWithText("Time").performTextReplacement(time)
        app.onNodeWithText("Save").performClick()
    }

    /**
     * Requires a click action to tell the bottom tab from other "Today" texts.
     */
    private fun goToday() = app.onNode(hasText("Today") and hasClickAction()).performClick()


    @Test
    fun summaryShowsTodaysCountsAndNewTaskOpensTheEditor() {
        val store = signedInEmpty()
        // One of the two tasks due today is completed, and yesterday's task makes one overdue.
        store.toggleTask(store.add("Ship the build", today).id)
        store.add("Pay the invoice", today)
        store.add("Old chore", yesterday)
        app.waitForIdle()

        app.onNodeWithText(greeting()).assertExists()
        app.onNodeWithText(Dates.fmtLong(today)).assertExists()
        app.onNodeWithText("1 of 2 done · 0m focused · 1 overdue").assertExists()
        app.onNodeWithText("1/2").assertExists()   // Today tile
        app.onNodeWithText("1d").assertExists()    // Streak tile
        // The daily goal starts at 6.
        app.onNodeWithText("1/6").assertExists()   // Goal tile: done today / daily goal
        click("New task")
        app.onNodeWithText("Planned automatically from its estimate").assertExists()
    }

    @Test
    fun overdueBannerMovesOverdueWorkToTodayAndReviewOpensReview() {
        val store = signedInEmpty()
        store.add("Old chore", yesterday)
        store.add("Older chore", Dates.addDays(today, -3))
        app.waitForIdle()

        // Both overdue tasks are moved to today, and the banner is no longer shown.
        click("Move to today")
        assertTrue(store.state.tasks.all { it.due == today })
        app.onNodeWithText("2 tasks moved to today").assertExists()
        app.onNodeWithText("Move to today").assertDoesNotExist()

        store.add("Forgotten", yesterday)
        // touch makes the direct settings change visible to the screen; with carry-over off, the
        // banner stays hidden.
        store.state.settings.carryOver = false; store.touch()
        app.waitForIdle()
        app.onNodeWithText("Move to today").assertDoesNotExist()
        store.state.settings.carryOver = true; store.touch()
        app.waitForIdle()
        app.onNodeWithText("1 task carried over — older than today and still open.").assertExists()
        // Lets the snackbar time out so the Review button can be clicked.
        quiet()
        click("Review")
        app.onNodeWithText("Tasks completed").assertExists()
    }

    @Test
    fun top3PicksUnpinsOpensAndStartsFocus() {
        val store = signedInEmpty()
        val t = store.add("Plan the launch", today)
        app.waitForIdle()

        click("Pick")
        app.onNode(hasText("Plan the launch") and hasAnyAncestor(isDialog())).performClick()
        // Picking in the dialog pins the task to today's top three.
        assertEquals(listOf(t.id), store.mitsFor(today).map { it.id })
        app.onNodeWithText("1/3 picked · the three that would make today a win").assertExists()

        // Index 0 is the pinned row in the top three, which opens the editor.
        app.onAllNodesWithText("Plan the launch")[0].performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
        app.onNodeWithText("Cancel").performClick()

        app.onNodeWithContentDescription("Remove").performScrollTo().performClick()
        assertTrue(store.mitsFor(today).isEmpty())
        app.onNodeWithText("No focus tasks picked").assertExists()

        // Pins the task again through the store to test Start focus.
        store.setMit(t.id, true, today)
        app.waitForIdle()
        app.onNodeWithContentDescription("Start focus").performScrollTo().performClick()
        assertTrue(store.timer.running)
        assertEquals(t.id, store.timer.taskId)
        app.onNodeWithText("Pomodoro").assertExists()

        listOf("Two", "Three").forEach { store.setMit(store.add(it, today).id, true, today) }
        goToday()
        // Three tasks are pinned, so Pick is disabled.
        app.onNodeWithText("Pick").assertIsNotEnabled()
        val fourth = store.add("Four", today)
        store.setMit(fourth.id, true, today)
        // A fourth pin is ignored: the task's mit flag stays false.
        assertFalse(store.task(fourth.id)!!.mit)
    }

    @Test
    fun todaysPlanChecksOffIntoCompletedTodayAndOpensTasks() {
        val store = signedInEmpty()
        val t = store.add("Write the tests", today)
        app.waitForIdle()

        // Marking the only task done moves it to the "Completed today" section.
        app.onNodeWithContentDescription("Mark done").performScrollTo().performClick()
        assertEquals("done", store.task(t.id)!!.status)
        app.onNodeWithText("Completed today · 1").assertExists()
        click("Write the tests")
        app.onNodeWithText("Edit task").assertExists()
        app.onNodeWithText("Cancel").performClick()

        // With showDone off, the completed section is hidden.
        store.state.settings.showDone = false; store.touch()
        app.waitForIdle()
        app.onNodeWithText("Completed today · 1").assertDoesNotExist()
    }

    @Test
    fun habitIsKeptForTodayWithItsStreakAndOpenGoesToHabits() {
        val store = signedInEmpty()
        val h = store.addHabit("Stretch")
        app.waitForIdle()

        // Tapping the habit logs today as kept and starts a one-day streak.
        click("Stretch")
        assertEquals(true, store.state.habits.first { it.id == h.id }.log[today])
        app.onNodeWithText("1/1 kept today").assertExists()
        app.onNodeWithText("1d").assertExists()
        // The first Open button leads to the habits screen, titled Routines.
        app.onAllNodesWithText("Open")[0].performScrollTo().performClick()
        app.onNodeWithText("Routines").assertExists()
    }

    @Test
    fun reminderIsAddedListedWithItsTimeAndMarkedDone() {
        val store = signedInEmpty()
        val tomorrow = Dates.addDays(today, 1)

        addReminder("Call the bank", tomorrow, "09:30")

        val r = store.pendingReminders().single()
        // The reminder's time is stored as an ISO instant, compared in epoch milliseconds with the
        // chosen date and time.
        assertEquals(Dates.millis(tomorrow, "09:30"), java.time.Instant.parse(r.at).toEpochMilli())
        app.onNodeWithText("1 pending").assertExists()
        // The title appears twice: once in the list row and once in the snackbar.
        app.onAllNodesWithText("Call the bank").assertCountEquals(2)   // the row and the snackbar
        app.onNodeWithText("Tomorrow · 09:30").assertExists()
        // Lets the snackbar time out so it does not cover Remove.
        quiet()

        app.onNodeWithContentDescription("Remove").performScrollTo().performClick()
        assertTrue(store.pendingReminders().isEmpty())
        app.onNodeWithText("None pending").assertExists()
    }

    @Test
    fun firedReminderIsPostedAndLeavesTheListForGood() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = signedInEmpty()
        addReminder("Collect dry cleaning", Dates.addDays(today, 1), "08:15")
        quiet()
        addReminder("Move the car", Dates.addDays(today, 2), "19:40")
        quiet()
        app.onNodeWithText("2 pending").assertExists()

        // The tests expect the first pending reminder to be "Collect dry cleaning", the one with
        // the earlier time.
        val first = store.pendingReminders().first().id
        val alarms = shadowOf(app.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Finds the scheduled alarm whose intent carries this reminder's id, then sends it
        // directly instead of waiting for its time.
        alarms.single { shadowOf(it.operation).savedIntent.getStringExtra("id") == first }.operation!!.send()
        // Runs the main looper so the handler posts the notification.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification is posted, and its text is the reminder's title.
        assertEquals("Collect dry cleaning", shadowOf(posted.single()).contentText)
        app.waitForIdle()
        app.onNodeWithText("1 pending").assertExists()
        app.onNodeWithText("Collect dry cleaning").assertDoesNotExist()

        // After a restart the fired reminder is still gone, so firing it changed the saved state.
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        app.onNodeWithText("1 pending").assertExists()
        app.onNodeWithText("Collect dry cleaning").assertDoesNotExist()
    }

    @Test
    fun dailyNoteIsSavedAndStillThereAfterARestart() {
        signedInEmpty()
        app.onNodeWithText("Write a note for today…").performScrollTo().performTextInput("Bring the charts")
        // Advances the clock one second before the store is read, giving the typed note time to be
        // saved.
        app.mainClock.advanceTimeBy(1_000)
        app.waitForIdle()
        assertEquals("Bring the charts", app.activity.store.getNote(today))

        // The note survives recreating the activity.
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        assertEquals("Bring the charts", app.activity.store.getNote(today))
        app.onNodeWithText("Bring the charts").performScrollTo().performTextReplacement("Bring the slides")
        // Leaving for Tasks removes the note field; the replaced text is saved by then.
        app.onNode(hasText("Tasks") and hasClickAction()).performClick()
        app.onNodeWithText("Write a note for today…").assertDoesNotExist()
        assertEquals("Bring the slides", app.activity.store.getNote(today))
    }

    @Test
    fun weekStripAndGoalsPanelOpenAgendaAndGoals() {
        val store = signedInEmpty()
        store.addGoal(Goal(name = "Learn Kotlin"))
        store.addGoal(Goal(name = "Old goal", status = "done"))
        app.waitForIdle()

        app.onNodeWithText("This week").performScrollTo()
        // The week strip shows today's day-of-month number.
        app.onNodeWithText(Dates.parse(today).dayOfMonth.toString()).assertExists()
        // Only the goal that is not done counts as active and is listed.
        app.onNodeWithText("1 active").assertExists()
        app.onNodeWithText("Learn Kotlin").assertExists()
        app.onNodeWithText("Old goal").assertDoesNotExist()

        // The Open buttons are taken by position: index 1 leads to the Agenda day timeline, and
        // index 2 leads to the goals screen.
        app.onAllNodesWithText("Open")[1].performScrollTo().performClick()
        app.onNodeWithText("Day timeline").assertExists()
        goToday()
        app.onAllNodesWithText("Open")[2].performScrollTo().performClick()
        app.onNodeWithText("+ NEW GOAL").assertExists()
    }
}
