/*
 * Drives the Settings screen of MainActivity under Robolectric, after signing up against a local
 * AccountServer. Each test changes controls through the Compose test rule, then checks the store's
 * settings and what other screens now show. The helpers find nodes by their visible text: tab and
 * go navigate, field and button scroll to a node first, switch finds the toggle sharing a label's
 * row, and answerPicker replies to a document picker the screen has just launched. store and
 * settings are read live, so every assertion sees the state after the last UI action.
 */
package com.gallato.tasks

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Launches MainActivity before each test; the activity, its store and its window are reached
     * through app.activity.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Built with the test instance, and JUnit makes a fresh instance per test method, so each test
     * gets its own started server, stopped again in stop.
     */
    private val server = AccountServer().start()

    @After fun stop() = server.stop()

    /**
     * Getters rather than vals: each read goes back to the current activity and state, so
     * assertions see the result of the latest clicks, and nothing touches app.activity before the
     * rule has launched it.
     */
    private val store get() = app.activity.store
    private val settings get() = store.state.settings

    /**
     * Requiring a click action picks the navigation item over any plain text node with the same
     * label; onNode fails if more than one clickable node matches.
     */
    private fun tab(label: String) = app.onNode(hasText(label) and hasClickAction())
    /**
     * Opens the More entry, then scrolls to the screen title and clicks it; onNodeWithText needs
     * that title to be unique while the sheet is shown.
     */
    private fun go(title: String) {
        tab("More").performClick()
        app.onNodeWithText(title).performScrollTo().performClick()
    }
    /**
     * Signs up first because the settings screen is only reached behind the signed-in gate that
     * signUp waits on.
     */
    private fun openSettings() {
        app.signUp(server)
        go("Settings")
    }
    /**
     * Matches an editable node whose text includes the label, then scrolls it into view so the
     * following text replacement acts on a visible field.
     */
    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    private fun button(label: String) = app.onNodeWithText(label).performScrollTo().performClick()

    /** The switch on the same row as [label]: the rows carry no semantics of their own. */
    private fun switch(label: String): SemanticsNodeInteraction {
        // The label's bounds in root coordinates, taken after scrolling so the row is laid out on
        // screen.
        val row = app.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
        val all = app.onAllNodes(isToggleable())
        // A toggle belongs to the row when their vertical spans overlap. With the label at
        // 100..140, a switch at 96..144 matches (96 < 140 and 144 > 100), while one at 150..190
        // does not. If nothing overlaps, i is -1 and the indexing below fails the test.
        val i = all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
        return all[i]
    }

    /** Answers the system document picker the screen just opened with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        // Robolectric records activities started for a result; the next one must be the picker the
        // last button launched, so call this straight after that click.
        val shadow = shadowOf(app.activity)
        val request = shadow.nextStartedActivityForResult
        // Checks the screen asked for the expected picker (create or open document) before
        // answering it.
        assertEquals(action, request.intent.action)
        // Delivers RESULT_OK with the file URI as the picker's data, the way a user's choice
        // returns to the activity.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the result handler and any recomposition finish before the caller checks for the
        // snackbar.
        app.waitForIdle()
    }

    @Test
    fun themeSwitchTurnsTheAppLightAndDarkAtOnce() {
        openSettings()
        // assertIsOn checks the dark theme is on before the first click turns it off.
        switch("Dark theme").assertIsOn().performClick()
        // Waits so the window colours are applied before they are read.
        app.waitForIdle()
        assertEquals("light", settings.theme)
        assertEquals(0xFFF7F4FF.toInt(), app.activity.window.statusBarColor)
        switch("Dark theme").assertIsOff().performClick()
        app.waitForIdle()
        assertEquals("dark", settings.theme)
        assertEquals(0xFF131722.toInt(), app.activity.window.navigationBarColor)
    }

    @Test
    fun weekStartWorkWindowAndDailyGoalReachAgendaPlanningAndToday() {
        openSettings()
        button("Sunday")
        field("Work day starts").performTextReplacement("10:00")
        field("Work day ends").performTextReplacement("16:30")
        // A goal of 0 is raised to 1, the lowest value the setting keeps.
        field("Daily task goal").performTextReplacement("0")
        assertEquals(1, settings.dailyGoal)
        field("Daily task goal").performTextReplacement("3")
        // Work times are stored as minutes after midnight: 10:00 is 600 and 16:30 is 16 × 60 + 30
        // = 990.
        val tomorrow = store.addDays(store.today(), 1)
        assertEquals(600 to 990, store.workWindow(tomorrow))

        tab("Agenda").performClick()
        // Gathers the first text of every clickable node and keeps the one-letter ones, which are
        // the weekday buttons of the Agenda strip.
        val letters = app.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .filter { it.length == 1 && it[0].isLetter() }
        // With Sunday chosen as the week start, the strip runs from Sunday to Saturday.
        assertEquals("SMTWTFS", letters.joinToString(""))
        tab("Today").performClick()
        // The Today tile shows tasks done today over the daily goal of 3 set above.
        app.onNodeWithText("${store.doneOn(store.today()).size}/3").performScrollTo().assertExists()
    }

    @Test
    fun pomodoroLengthsAreClampedAndTheFocusTimerUsesThemAndTheSwitches() {
        openSettings()
        // Granting the permission up front lets the timer's notification be posted later in the
        // test.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        field("Focus min").performTextReplacement("240")
        // 240 is above the focus limit and is stored as 180.
        assertEquals(180, settings.pomodoro.focus)
        field("Focus min").performTextReplacement("30")
        field("Short min").performTextReplacement("0")
        field("Long min").performTextReplacement("150")
        field("Rounds").performTextReplacement("12")
        // Each value is clamped on its own: short 0 becomes 1, long 150 becomes 120 and rounds 12
        // becomes 8, while focus 30 is kept.
        assertEquals(listOf(30, 1, 120, 8), settings.pomodoro.run { listOf(focus, short, long, rounds) })
        switch("Auto-start breaks").performClick()
        switch("Sound on completion").performClick()
        switch("Android notifications").performClick()
        // Both switches start on, so one click leaves them off; the notifications switch starts
        // off and is now on.
        assertFalse(settings.pomodoro.autoBreak || settings.pomodoro.sound)
        assertTrue(settings.notifications)

        tab("Focus").performClick()
        app.onNodeWithText("30/1/120 min · 8 rounds").assertExists()
        // Reset makes the timer take the new 30-minute focus length.
        app.onNodeWithContentDescription("Reset").performScrollTo().performClick()
        app.onNodeWithText("30:00").assertExists()
        // A finished round posts the notification and, without auto-break, leaves the break waiting.
        app.onNodeWithContentDescription("Start").performScrollTo().performClick()
        // Moves the running round's end a second into the past; advancing the test clock then lets
        // the timer see that the round has ended.
        store.timer.endsAt = System.currentTimeMillis() - 1000
        app.mainClock.advanceTimeBy(1_000)
        // Exactly one notification is posted for the finished round.
        assertEquals(1, shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals("short", store.timer.mode)
        assertFalse(store.timer.running)
        // The short break is 1 minute and waits as 01:00 because auto-start breaks is off.
        app.onNodeWithText("01:00").assertExists()
    }

    @Test
    fun behaviourSwitchesRuleTodayAndTheConfirmationBeforeADelete() {
        app.signUp(server)
        val today = store.today()
        // A task due two days ago is open and older than today, so it shows as carried over.
        store.addTask(store.draftTask(store.addDays(today, -2)).apply { title = "Old chore" })
        // Completing a demo task due today gives the "Completed today" section one entry.
        store.toggleTask(store.state.tasks.first { it.due == today }.id)
        app.onNodeWithText("carried over", substring = true).assertExists()
        app.onNodeWithText("Completed today · 1").performScrollTo().assertExists()

        go("Settings")
        switch("Offer carry-over for overdue work").performClick()
        switch("Show completed tasks").performClick()
        tab("Today").performClick()
        // With both switches off, the carry-over banner and the completed section are gone from
        // Today.
        app.onNodeWithText("carried over", substring = true).assertDoesNotExist()
        app.onNodeWithText("Completed today · 1").assertDoesNotExist()

        // Deleting a task asks first while the setting is on, and not once it is off.
        tab("Tasks").performClick()
        app.onNodeWithText("Old chore").performScrollTo().performClick()
        app.onNodeWithText("Delete").performClick()
        app.onNodeWithText("Delete task?").assertExists()
        // Two Cancel nodes are shown at this point; the last one is clicked to dismiss the
        // confirmation.
        app.onAllNodesWithText("Cancel").onLast().performClick()
        // The one Cancel left closes the task that was opened, before navigating away.
        app.onNodeWithText("Cancel").performClick()
        go("Settings")
        // Confirmation starts on, so this click turns it off.
        switch("Confirm destructive actions").assertIsOn().performClick()
        assertFalse(settings.confirmDelete)
        tab("Tasks").performClick()
        app.onNodeWithText("Old chore").performScrollTo().performClick()
        app.onNodeWithText("Delete").performClick()
        app.onNodeWithText("Delete task?").assertDoesNotExist()
        // With confirmation off, Delete removes the task at once.
        assertNull(store.state.tasks.firstOrNull { it.title == "Old chore" })
    }

    @Test
    fun priorityWeightsAreClampedAndTheRankingFollowsThem() {
        app.signUp(server)
        val linked = store.state.tasks.first { it.title == "Fix flaky export test" }
        // Links one demo task to the first goal so the goal weight has a task to raise.
        store.updateTask(linked.id) { goalId = store.state.goals.first().id }
        go("Settings")
        field("Level").performTextReplacement("0")
        field("Deadline").performTextReplacement("0")
        field("Goal").performTextReplacement("150")
        // 150 is above the weight limit and is stored as 100.
        assertEquals(100, settings.priority.goal)
        go("Priority")
        // The ranked row for the goal-linked task carries both its rank text "1" and its title.
        app.onNode(hasText("1") and hasText(linked.title)).performScrollTo().assertExists()
    }

    @Test
    fun accountRowShowsWhoIsSignedInAndOpensTheAccountScreen() {
        openSettings()
        // The row shows the email address that signUp uses by default.
        app.onNodeWithText("Signed in as ann@example.org").performScrollTo().assertExists()
        button("Account settings")
        app.onNodeWithText("How it works").performScrollTo().assertExists()
    }

    @Test
    fun backupExportsAndImportsAndRefusesAFileThatIsNotABackup() {
        openSettings()
        val backup = File(app.activity.cacheDir, "agenda-backup.json")
        button("Export backup")
        // The file URI plays the document the user would create; the export is written through it.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(backup))
        app.onNodeWithText("Backup saved").assertExists()
        // The saved file holds exactly the store's JSON export.
        assertEquals(store.exportJson(), backup.readText())

        val gone = store.state.tasks.first()
        store.deleteTask(gone.id)
        // Lets the "Backup saved" snackbar time out so it no longer covers the import button.
        app.mainClock.advanceTimeBy(10_000)
        button("Import backup")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(backup))
        app.onNodeWithText("Backup imported").assertExists()
        // Importing the earlier backup restores the task deleted after it was saved.
        assertNotNull(store.task(gone.id))

        val before = store.exportJson()
        // A plain text file that is not an export, used to test that import refuses it.
        val junk = File(app.activity.cacheDir, "shopping.txt").apply { writeText("milk, eggs") }
        app.mainClock.advanceTimeBy(10_000)
        button("Import backup")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(junk))
        app.onNodeWithText("That file is not an Agenda backup").assertExists()
        // A refused import leaves the state unchanged, shown by an identical export.
        assertEquals(before, store.exportJson())
    }

    @Test
    fun resetToDemoAndClearAllDataEachAskFirst() {
        app.signUp(server)
        store.addTask(store.draftTask().apply { title = "My own task" })
        go("Settings")
        button("Reset to demo day")
        // Cancelling the confirmation keeps the user's own task.
        app.onNodeWithText("Cancel").performClick()
        assertNotNull(store.state.tasks.firstOrNull { it.title == "My own task" })
        button("Reset to demo day")
        app.onNodeWithText("Reset").performClick()
        assertNull(store.state.tasks.firstOrNull { it.title == "My own task" })
        // Resetting replaces everything with the demo day, which has nine tasks and not the user's
        // own.
        assertEquals(9, store.state.tasks.size)
        // Lets the snackbar time out before the next button is pressed.
        app.mainClock.advanceTimeBy(10_000)

        button("Clear all data")
        app.onNodeWithText("Clear everything").performClick()
        assertTrue(store.state.tasks.isEmpty() && store.state.projects.isEmpty())
        // After clearing, the About text counts zero of every kind of item.
        app.onNodeWithText("0 tasks, 0 projects, 0 habits, 0 goals, 0 notes.").performScrollTo().assertExists()
    }

    @Test
    fun aboutTellsWhatTheAppKeepsAndTheStateFileSize() {
        app.signUp(server)
        // Writes the state file now so its size matches what the screen reports.
        store.saveNow()
        // Integer division rounds down: a 3000-byte file gives 2 KB, so the screen must round the
        // same way.
        val kb = File(app.activity.filesDir, "agenda-state.json").length() / 1024
        go("Settings")
        app.onNodeWithText("cached on this device", substring = true).performScrollTo().assertExists()
        app.onNodeWithText("State file: $kb KB").performScrollTo().assertExists()
    }
}
