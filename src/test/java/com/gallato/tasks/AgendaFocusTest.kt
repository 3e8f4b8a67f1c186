/*
 * Drives the Agenda and Focus screens of MainActivity under Robolectric and checks both what is
 * drawn and what the store holds. Most tests call open first, which signs up against a stub
 * AccountServer and taps a bottom tab. Data is then added straight through the store with the task
 * helper or store calls, and the screen is read after waitForIdle. One test calls no UI at all and
 * checks the store's schedule and scheduledMinutes arithmetic directly. Each test instance starts
 * its own server at construction, and the @After method stops it.
 */
package com.gallato.tasks

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import com.gallato.tasks.data.AgendaEvent
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class AgendaFocusTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly started
     * server.
     */
    private val server = AccountServer().start()
    /**
     * Both getters are re-read on each access, so they follow the current activity and the current
     * date.
     */
    private val store get() = app.activity.store
    private val today get() = Dates.today()

    @After fun stop() = server.stop()

    /**
     * Matches nodes with the Tab role. This tells a bottom tab such as "Today" apart from other
     * nodes with the same text.
     */
    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun open(screen: String) {
        // Signing up comes before the tab click, so every test that uses open runs signed in.
        app.signUp(server)
        app.onNode(hasText(screen) and tab).performClick()
        app.waitForIdle()
    }

    /** The node with text [value] that sits beside (same top) or under (same left) the [label] node. */
    private fun assertBeside(label: String, value: String, under: Boolean = false) {
        // "and !tab" skips the bottom tab with the same text. fetchSemanticsNode fails unless
        // exactly one node matches.
        val l = app.onNode(hasText(label) and !tab).fetchSemanticsNode().let { Rect(it.positionInRoot, it.size.toSize()) }
        assertTrue("$value by $label", app.onAllNodesWithText(value).fetchSemanticsNodes().any {
            val b = Rect(it.positionInRoot, it.size.toSize())
            // Under means the same left edge and a top inside [label bottom − 1, label bottom +
            // 10). For example, with a label bottom of 100, a value top from 99 up to just below
            // 110 passes.
            if (under) b.left == l.left && b.top >= l.bottom - 1 && b.top < l.bottom + 10
            else kotlin.math.abs(b.top - l.top) < 2 && b.left > l.right
        })
    }

    /**
     * The defaults make a to-do task due today with priority "none". It is added with schedule =
     * false, and the stored task is returned so its id can be checked.
     */
    private fun task(title: String, due: String? = today, time: String? = null, estimate: Int = 0,
                     priority: String = "none", status: String = "todo", projectId: String? = null): Task =
        store.addTask(Task(title = title, due = due, time = time, estimate = estimate, priority = priority,
            status = status, projectId = projectId), schedule = false)

    /** The snackbar shows [message]; it is then let run out so the next one can show. */


    // ── Agenda ──

    @Test
    fun dayPickerWeekStripAndPlannedAgainstWhatFits() {
        open("Agenda")
        // Takes a day of the current week that is not today, so selecting it is a visible change.
        val day = store.daysOfWeek(today).first { it != today }
        // This block runs 90 minutes, and the strip label "1t 90" below is expected to carry that
        // figure with the one task.
        store.addEvent(AgendaEvent(title = "Dentist", date = day, start = "10:00", end = "11:30"))
        // An estimate of 600 minutes is the "10h planned" checked below.
        task("Paint the fence", due = day, estimate = 600)
        app.waitForIdle()

        // the strip shows the other day's tasks and scheduled minutes; tapping it selects it
        app.onNodeWithText("1t 90").performClick()
        app.onAllNodesWithText(Dates.fmtLong(day)).onFirst().assertExists()
        app.onNodeWithText("10h planned, 9h 30m fits").assertExists()

        // The arrow steps one day, to day + 1. "Next week" then jumps seven days to day + 8, and
        // "Previous week" and "‹" bring it back to day.
        app.onNodeWithText("›").performClick()
        app.onAllNodesWithText(Dates.fmtLong(Dates.addDays(day, 1))).onFirst().assertExists()
        app.onNodeWithText("0m of work planned").assertExists()
        app.onNodeWithContentDescription("Next week").performClick()
        app.onAllNodesWithText(Dates.fmtLong(Dates.addDays(day, 8))).onFirst().assertExists()
        app.onNodeWithContentDescription("Previous week").performClick()
        app.onNodeWithText("‹").performClick()
        app.onAllNodesWithText(Dates.fmtLong(day)).onFirst().assertExists()
        // "and !tab" targets the jump-to-today control, not the Today tab.
        app.onNode(hasText("Today") and !tab).performClick()
        app.onAllNodesWithText(Dates.fmtLong(today)).onFirst().assertExists()
    }

    @Test
    fun timelineListsBlocksAndTimedTasksInOrderAndUntimedTasksBelow() {
        open("Agenda")
        val tomorrow = Dates.addDays(today, 1)
        store.addEvent(AgendaEvent(title = "Standup", date = tomorrow, start = "09:00", end = "09:15", kind = "meeting"))
        // Starting at 08:00 with a 30-minute estimate, this task ends at 08:30, which is the
        // "08:30" text asserted below.
        task("Write brief", due = tomorrow, time = "08:00", estimate = 30)
        // A done task is expected to be left off the timeline.
        task("Old chore", due = tomorrow, time = "10:00", status = "done")
        task("Call bank", due = tomorrow)
        // The timeline opens on today, so it must step one day forward to show tomorrow's items.
        app.onNodeWithText("›").performClick()

        // Comparing y positions checks time order: the 08:00 task must sit above the 09:00 block.
        val brief = app.onNodeWithText("Write brief").fetchSemanticsNode().positionInRoot.y
        val standup = app.onNodeWithText("Standup").fetchSemanticsNode().positionInRoot.y
        assertTrue("$brief < $standup", brief < standup)
        app.onNodeWithText("08:30").assertExists()
        app.onNodeWithText("Old chore").assertDoesNotExist()
        app.onNodeWithText("Scheduled today, no time set").performScrollTo()
        app.onNodeWithText("Call bank").assertExists()

        app.onNodeWithText("Write brief").performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
    }

    @Test
    fun blocksAreAddedEditedAndDeletedAndABlankTitleIsRefused() {
        open("Agenda")
        app.onNodeWithText("New block on ${Dates.fmtLong(today)}").performScrollTo().performClick()
        // Saving with an empty title must show the snackbar and leave the New block dialog open.
        app.inDialog("Save").performClick()
        app.snack("Give the block a title.")
        app.inDialog("New block").assertExists()

        app.onNodeWithText("What is this block?").performTextInput("Dentist")
        app.onNodeWithText("Start").performTextReplacement("15:00")
        app.onNodeWithText("End").performTextReplacement("16:00")
        // Picking the Personal chip is stored as kind "personal".
        app.onNodeWithText("Personal").performClick()
        app.onNodeWithText("Notes").performTextInput("bring card")
        app.inDialog("Save").performClick()
        app.snack("Block added.")
        val e = store.state.events.single { it.title == "Dentist" }
        assertEquals(listOf(today, "15:00", "16:00", "personal", "bring card"),
            listOf(e.date, e.start, e.end, e.kind, e.description))

        app.onNodeWithText("Dentist").performScrollTo().performClick()
        app.inDialog("Edit block").assertExists()
        app.onNodeWithText("What is this block?").performTextReplacement("Dentist visit")
        app.inDialog("Save").performClick()
        assertEquals("Dentist visit", store.state.events.single { it.id == e.id }.title)

        app.onNodeWithText("Dentist visit").performScrollTo().performClick()
        // Deleting asks for confirmation first, and the block only goes once Delete is tapped.
        app.onNodeWithContentDescription("Delete block").performClick()
        app.onNodeWithText("Delete block?").assertExists()
        app.onNodeWithText("Delete").performClick()
        assertTrue(store.state.events.none { it.id == e.id })
        app.onNodeWithText("Dentist visit").assertDoesNotExist()
    }

    @Test
    fun scheduleFitsUntimedWorkIntoTheFreeWindowAndScheduledMinutesSumsBlocks() {
        // There is no open call here, so the test runs on the store alone, without signing in.
        val day = Dates.addDays(today, 3)
        // The working window is set directly on settings before scheduling, so the free-time
        // figures below depend on 08:00–12:00.
        store.state.settings.workStart = "08:00"; store.state.settings.workEnd = "12:00"
        store.addEvent(AgendaEvent(date = day, start = "07:00", end = "08:30"))
        store.addEvent(AgendaEvent(date = day, start = "09:00", end = "10:00"))
        // The sum below has no term for this block, so a block with an unparsable end adds no
        // minutes.
        store.addEvent(AgendaEvent(date = day, start = "11:00", end = "bad"))
        task("timed", due = day, time = "09:30", estimate = 60, priority = "med")
        task("high", due = day, estimate = 120, priority = "high")
        task("low", due = day, estimate = 90, priority = "low")
        task("any", due = day)
        // Neither expected total includes a term for this done task.
        task("finished", due = day, estimate = 60, status = "done")
        task("late", due = day, time = "23:30", estimate = 60, priority = "low")

        // busy 07:00–08:30, 09:00–10:00, 09:30–10:30 and 23:30–24:00 (cut at midnight)
        assertEquals(90 + 60 + 60 + 30, store.scheduledMinutes(day))
        // free in 08:00–12:00: 08:30–09:00 and 10:30–12:00 = 120; timed work holds its slot
        val all = store.schedule(day, 3)
        // This is 360 minutes in all, of which 240 are expected to be feasible.
        assertEquals(60 + 60 + 120 + 90 + 30, all.totalMinutes)
        assertEquals(60 + 60 + 120, all.feasibleMinutes)
        assertEquals(listOf(120, 120), store.schedule(day, 0).let { listOf(it.totalMinutes, it.feasibleMinutes) })
    }

    // ── Focus ──

    @Test
    fun timerModesStartPauseResetSkipRoundAndTask() {
        open("Focus")
        val t = task("Plan trip")
        app.waitForIdle()
        app.onNodeWithText("Short break").performClick()
        assertEquals("short", store.timer.mode)
        // Once the mode is selected, its text is expected on two nodes.
        app.onAllNodesWithText("Short break").assertCountEquals(2)
        app.onNodeWithText("round 1/4").performScrollTo()

        app.onNodeWithContentDescription("Start").performScrollTo().performClick()
        assertTrue(store.timer.running)
        // Changing mode while the timer runs is refused with a snackbar, and the mode stays
        // "short".
        app.onNodeWithText("Long break").performScrollTo().performClick()
        app.snack("Reset the timer to change mode")
        assertEquals("short", store.timer.mode)
        app.onNodeWithContentDescription("Pause").performScrollTo().performClick()
        assertFalse(store.timer.running)
        // remainingSec is moved off its start value so that Reset is seen to restore 5 × 60 = 300
        // seconds for the short break.
        store.timer.remainingSec = 100
        app.onNodeWithContentDescription("Reset").performScrollTo().performClick()
        assertEquals(5 * 60, store.timer.remainingSec)
        // Skip leaves the short break for the focus mode.
        app.onNodeWithContentDescription("Skip").performScrollTo().performClick()
        assertEquals("focus", store.timer.mode)

        app.onNodeWithText("General focus (no task)").performScrollTo().performClick()
        app.onNodeWithText("Plan trip").performScrollTo().performClick()
        assertEquals(t.id, store.timer.taskId)
        app.onNodeWithText("Open this task").performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
    }

    @Test
    fun logTimeCreditsATaskOnADateAndRefusesUnderAMinute() {
        open("Focus")
        val t = task("Plan trip")
        store.state.sessions.clear(); store.touch()
        app.waitForIdle()
        val yesterday = Dates.addDays(today, -1)
        app.onAllNodesWithText("Log time").onFirst().performClick()
        // Zero minutes must log nothing and keep the dialog, whose title is checked next.
        app.onNodeWithText("Minutes").performTextReplacement("0")
        // inDialog picks the button inside the dialog, since the same "Log time" text also opens
        // it.
        app.inDialog("Log time").performClick()
        assertTrue(store.state.sessions.isEmpty())
        app.onNodeWithText("Log time to a task").assertExists()

        app.onNodeWithText("Minutes").performTextReplacement("40")
        app.onNodeWithText("General focus").performClick()
        app.onNodeWithText("Plan trip").performScrollTo().performClick()
        app.onNodeWithText("Date").performTextReplacement(yesterday)
        app.inDialog("Log time").performClick()
        app.snack("40m logged to task")
        val s = store.state.sessions.single()
        // The first ten characters of startedAt are the date typed in, here yesterday.
        assertEquals(listOf(t.id, 40, "focus", yesterday), listOf(s.taskId, s.minutes, s.kind, s.startedAt.take(10)))
        // Logging 40 minutes to the task also adds 40 to its spent total.
        assertEquals(40, store.task(t.id)!!.spent)
    }

    @Test
    fun todaysSessionsShowTheirTaskOpenItAndAreShortenedOrDeleted() {
        open("Focus")
        val t = task("Plan trip")
        store.state.sessions.clear()
        // These are three sessions: 30 focus minutes on the task, 20 with no task, and a 5-minute
        // break.
        store.addSession(t.id, 30)
        store.addSession(null, 20)
        store.addSession(null, 5, "break")
        app.waitForIdle()

        app.onNodeWithText("3 logged").performScrollTo()
        app.onNodeWithText("General focus").assertExists()
        app.onNodeWithText("Break").assertExists()
        // newest first: break, general, task
        app.onAllNodesWithContentDescription("Edit session")[2].performScrollTo().performClick()
        assertEquals(25, store.state.sessions.first { it.taskId == t.id }.minutes)
        assertEquals(25, store.task(t.id)!!.spent)
        // Index 0 is the break session, the newest.
        app.onAllNodesWithContentDescription("Delete session")[0].performScrollTo().performClick()
        assertTrue(store.state.sessions.none { it.kind == "break" })
        app.onNodeWithText("Break").assertDoesNotExist()

        app.onNodeWithText("Plan trip").performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
    }

    @Test
    fun tilesAndThisWeekByProject() {
        open("Focus")
        val garden = store.addProject("Garden")
        val t = task("Plant beans", projectId = garden.id)
        store.state.sessions.clear()
        // Focus time is 30 + 20 = 50m over 2 sessions, so the average is 25m and the longest is
        // 30m. The 10-minute break is left out of all four tiles.
        store.addSession(t.id, 30)
        store.addSession(null, 20)
        store.addSession(null, 10, "break")
        app.waitForIdle()

        assertBeside("Today", "50m", under = true); assertBeside("Sessions", "2", under = true)
        assertBeside("Average", "25m", under = true); assertBeside("Longest", "30m", under = true)

        app.onNodeWithText("This week by project").performScrollTo()
        // Garden, with 30m, must be listed above No project, with 20m.
        val g = app.onNodeWithText("Garden").fetchSemanticsNode().positionInRoot.y
        val none = app.onNodeWithText("No project").fetchSemanticsNode().positionInRoot.y
        assertTrue(g < none)
        assertBeside("Garden", "30m"); assertBeside("No project", "20m")
    }
}
