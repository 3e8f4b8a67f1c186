/*
 * Robolectric UI tests for the Assistant and Review screens opened from the More sheet. Before
 * each test, signIn calls signUp with a stub AccountServer started for that instance. Each test
 * replaces the store's tasks, events and sessions with a fixed set dated from today. It then
 * presses buttons and checks both the store and the text on screen, including snackbar messages.
 * Helpers read on-screen positions to get the texts of one panel, scroll chip rows, and let
 * snackbars expire so they stop covering controls.
 */
package com.gallato.tasks

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.gallato.tasks.data.AgendaEvent
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Project
import com.gallato.tasks.data.Task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class AssistantReviewTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * A new instance, and so a new server, is created for each test method.
     */
    private val server = AccountServer().start()
    private val store get() = app.activity.store
    /**
     * The date is read again on every use rather than once for the whole class.
     */
    private val today get() = Dates.today()

    @Before fun signIn() = app.signUp(server)
    @After fun stop() = server.stop()

    private fun open(screen: String) = app.openFromMore(screen)

    /** Replaces the agenda's tasks, events and sessions with [list]. */
    private fun tasks(vararg list: Task) {
        // Events and sessions are cleared too, so nothing left over from sign-up feeds the
        // screen's counts.
        store.state.tasks.clear(); store.state.events.clear(); store.state.sessions.clear()
        // touch() runs after the new list is in place. The assertions rely on the screen showing
        // exactly these tasks.
        store.state.tasks.addAll(list); store.touch()
    }

    // Each sync installs a fresh state, so tasks are looked up again after every action.
    private fun task(title: String) = store.state.tasks.first { it.title == title }
    /** The texts drawn between two panel titles, top to bottom. */
    private fun textsBetween(from: String, to: String): List<String> {
        // Panel titles give the vertical limits. Only nodes strictly between the two title tops
        // count.
        val top = app.onNodeWithText(from).fetchSemanticsNode().positionInRoot.y
        val bottom = app.onNodeWithText(to).fetchSemanticsNode().positionInRoot.y
        // The unmerged tree gives each Text node separately instead of one merged row. A node can
        // carry several strings, so its strings are flattened in order.
        return app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.positionInRoot.y > top && it.positionInRoot.y < bottom }.sortedBy { it.positionInRoot.y }
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    }
    /**
     * Substring matching can hit several nodes. The first match is enough to show the text exists.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).onFirst().assertExists()
    /** A message in the snackbar; the clock then runs on until it has gone and no longer covers the screen. */
    private fun said(text: String) { shows(text); app.mainClock.advanceTimeBy(6_000) }
    /** A chip, with its row scrolled into view first (performScrollTo only moves the closest scroller). */
    private fun chip(text: String) = app.onNode(hasText(text) and hasClickAction()).also {
        // performScrollTo alone would only bring the chip into its own sideways row. So the
        // scroller that holds the chip is scrolled into view first.
        app.onNode(hasScrollAction() and hasAnyChild(hasText(text) and hasClickAction())).performScrollTo()
    }

    // ── Assistant ──

    @Test
    fun checkShowsCapacityAndNextTaskAndCarriesOverdueWorkToToday() {
        // The setup is one high-priority task due today with no estimate, and one med-priority
        // task due yesterday with 60 minutes.
        tasks(
            Task(title = "Big launch", priority = "high", due = today, estimate = 0),
            Task(title = "Late report", priority = "med", due = Dates.addDays(today, -1), estimate = 60),
        )
        open("Assistant")
        val (ws, we) = store.workWindow(today)
        // The available minutes are the work window's length, clamped at zero. A window from 540
        // to 1020 gives 480, and a window that ends before it starts gives 0.
        shows("Capacity check: 90 planned / ${maxOf(0, we - ws)} work-minutes available today")
        app.button("Recheck").performScrollTo().performClick()
        // Recheck is expected to report both open tasks.
        said("2 open tasks checked")

        // An overdue med task (20 + 30) comes before a high one that is on time (40).
        shows("Next up: Late report · 60 min")
        app.button("Open").performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
        // The editor's field labelled Task holds the suggested task's title.
        app.onNode(hasText("Task") and hasText("Late report")).assertExists()
        app.onNodeWithText("Cancel").performClick()

        shows("1 overdue tasks are still open.")
        app.button("Move to today").performScrollTo().performClick()
        // Moving overdue tasks sets their due date to today, and the warning then disappears.
        assertEquals(today, task("Late report").due)
        said("Overdue tasks moved to today.")
        app.onNodeWithText("1 overdue tasks are still open.").assertDoesNotExist()

        // No longer overdue, the med task falls behind the high one.
        app.onNode(hasText("Focus") and hasAnySibling(hasText("Start a focus block on Big launch"))).performScrollTo().performClick()
        // The Focus button next to the suggestion starts the timer on that task. The suggestion
        // line then goes away.
        assertEquals(task("Big launch").id, store.timer.taskId)
        assertTrue(store.timer.running)
        app.onNodeWithText("Start a focus block", substring = true).assertDoesNotExist()
    }

    @Test
    fun linesOfAThoughtBecomeTasksAndTheScreenSaysHowMany() {
        tasks()
        open("Assistant")
        val field = app.onNodeWithText("One task per line — quick-add syntax works")
        // The empty middle line yields no task, and "!high" is taken out of the title and becomes
        // the priority.
        field.performTextInput("Buy milk\n\nCall Bob !high")
        app.button("Import as tasks").performScrollTo().performClick()
        assertEquals(listOf("Buy milk", "Call Bob"), store.state.tasks.map { it.title })
        assertEquals("high", task("Call Bob").priority)
        said("Added 2 tasks")

        // The plain titles come out only if the earlier import emptied the field. Otherwise this
        // input would be appended to the old text.
        field.performTextInput("Write memo\nSend memo")
        app.button("Import and schedule today").performScrollTo().performClick()
        // This import also sets each new task's scheduled date to today.
        assertEquals(listOf(today, today), listOf(task("Write memo").scheduled, task("Send memo").scheduled))
        said("Scheduled 2 tasks for today")

        field.performTextInput("Water plants")
        app.button("Add").performScrollTo().performClick()
        // The store ends with five tasks: 2 + 2 + 1 from the three imports.
        assertEquals(5, store.state.tasks.size)
        shows("1 tasks added")
    }

    @Test
    fun riskOverlapsSummaryAndOpenWorkFollowTheirRules() {
        // Under the rule in the comment below, only Long due soon qualifies. Long due later is 4
        // days away, Short due soon has exactly 45 minutes (not over 45), and Timed call has a
        // time set.
        tasks(
            Task(title = "Long due soon", due = Dates.addDays(today, 3), estimate = 60),
            Task(title = "Long due later", due = Dates.addDays(today, 4), estimate = 60),
            Task(title = "Short due soon", due = Dates.addDays(today, 1), estimate = 45),
            Task(title = "Timed call", due = today, time = "10:30", estimate = 30),
            Task(title = "Done already", due = today, status = "done", completedAt = System.currentTimeMillis()),
        )
        // Standup covers 10:00–11:00 and so contains the 10:30 call. Lunch starts at 11:00.
        store.state.events.add(AgendaEvent(title = "Standup", date = today, start = "10:00", end = "11:00"))
        store.state.events.add(AgendaEvent(title = "Lunch", date = today, start = "11:00", end = "12:00"))
        store.touch()
        open("Assistant")

        // Due within 3 days, over 45 minutes, no time set.
        assertEquals(listOf("Unblocked work due within 3 days", "Long due soon"),
            textsBetween("Deadline risk", "Rebalance the plan").take(2))
        // The same check applied to the whole panel: no excluded task appears anywhere in it.
        assertTrue(textsBetween("Deadline risk", "Rebalance the plan").none { it.startsWith("Long due later") || it.startsWith("Short") })

        // Half-open spans: Lunch starting as Standup ends is no overlap.
        app.onNodeWithText("• Standup overlaps Timed call").performScrollTo().assertExists()
        app.onNodeWithText("Lunch", substring = true).assertDoesNotExist()

        shows("What happened today: 1 completed")
        // Four open tasks means the five set up minus the done one. Timed call is the only open
        // task due today.
        shows("What is next: 1 planned for today, 0 overdue, 4 open.")

        // Clicking a task in a panel opens it in the editor.
        app.onNode(hasText("Long due later") and hasClickAction()).performScrollTo().performClick()
        app.onNode(hasText("Task") and hasText("Long due later")).assertExists()
    }

    @Test
    fun scheduleOpenTasksPlacesUnscheduledWorkBackToBackFromTheWindowStart() {
        // Write is due today with 45 minutes and Email is due in two days. Next month is 30 days
        // out, and Has a slot already has a time.
        tasks(
            Task(title = "Write", due = today, estimate = 45),
            Task(title = "Email", due = Dates.addDays(today, 2)),
            Task(title = "Next month", due = Dates.addDays(today, 30)),
            Task(title = "Has a slot", due = today, time = "08:00"),
        )
        open("Assistant")
        val start = store.workWindow(today).first
        app.button("Schedule open tasks").performScrollTo().performClick()
        // Tasks are placed back to back from the window start. A start of 540 puts Write at minute
        // 540 and Email at 585.
        assertEquals(today to Dates.fromMinutes(start), task("Write").let { it.scheduled to it.time })
        assertEquals(today to Dates.fromMinutes(start + 45), task("Email").let { it.scheduled to it.time })
        // A task due 30 days away gets no time.
        assertEquals(null, task("Next month").time)
        // A task that already has a time keeps it.
        assertEquals("08:00", task("Has a slot").time)
        shows("Scheduled 2 tasks into today")
    }

    // ── Review ──

    private fun reviewAgenda() {
        // Twelve done tasks in the Garden project completed now, one completed exactly a week ago,
        // and one 50-minute session.
        val pj = Project(name = "Garden")
        val now = System.currentTimeMillis()
        // Seven days in milliseconds, 604,800,000, subtracted from now.
        val weekAgo = now - 7 * 24 * 3600 * 1000L
        // The spread operator passes the twelve generated tasks, plus Old win, as the vararg list.
        tasks(*(1..12).map { Task(title = "Win $it", projectId = pj.id, status = "done", completedAt = now) }.toTypedArray(),
            Task(title = "Old win", status = "done", completedAt = weekAgo))
        // The project list is replaced, so Garden is the only project the Review screen can group
        // by.
        store.state.projects.clear(); store.state.projects.add(pj)
        store.addSession(null, 50)
    }

    @Test
    fun periodsShowTheirRangeCountsFocusProjectsAndWhatGotDone() {
        reviewAgenda()
        open("Review")
        val week = store.startOfWeek(today)
        // A week range runs from its start day to six days later.
        app.onNodeWithText("$week → ${Dates.addDays(week, 6)}").assertExists()
        // Old win falls exactly seven days back, so it always lands in the previous week whatever
        // weekday today is. This week's count is therefore 12.
        app.onNodeWithText("12 total").performScrollTo()
        app.onNodeWithText("50m total").performScrollTo()
        app.onNode(hasText("Garden")).performScrollTo()
        // Ten of the twelve wins are listed by name. The other two are counted in "+2 more".
        app.onNodeWithText("Win 10").performScrollTo()
        app.onNodeWithText("Win 11").assertDoesNotExist()
        app.onNodeWithText("+2 more").performScrollTo()

        chip("Last week").performScrollTo().performClick()
        app.onNodeWithText("${Dates.addDays(week, -7)} → ${Dates.addDays(week, -1)}").performScrollTo()
        app.onNodeWithText("1 total").performScrollTo()
        app.onNodeWithText("Old win").performScrollTo()
        // The match is exact, not substring, so "Win 1" does not match "Win 10". The test checks
        // that none of this week's wins is listed for last week.
        app.onNodeWithText("Win 1").assertDoesNotExist()

        chip("Month").performScrollTo().performClick()
        // The date is treated as YYYY-MM-DD text: its first eight characters plus "01" give the
        // first day of the month.
        val first = today.take(8) + "01"
        // Day 1 plus 40 days always lands between day 10 and day 13 of the next month. Taking that
        // month's first day and stepping back one day gives the last day of this month.
        val last = Dates.addDays(Dates.addDays(first, 40).take(8) + "01", -1)
        app.onNodeWithText("$first → $last").performScrollTo()
        // The month name can appear in more than one node, so the first one is checked.
        app.onAllNodesWithText(Dates.fmtMonth(today)).onFirst().assertExists()
    }

    @Test
    fun reviewNoteIsSavedForItsPeriodAndComesBack() {
        reviewAgenda()
        open("Review")
        val field = app.onNodeWithText("What worked? What pulled focus? One change for next week…")
        field.performScrollTo().performTextInput("Fewer meetings")
        // The clock is moved on 600 ms before the store is read, so the note is expected to be
        // saved once that time has passed.
        app.mainClock.advanceTimeBy(600); app.waitForIdle()
        // Notes are stored under a key made of the period kind and its start date.
        assertEquals("Fewer meetings", store.getReview("week:${store.startOfWeek(today)}"))

        chip("Last week").performScrollTo().performClick()
        // Each period keeps its own note, so last week shows none.
        app.onNodeWithText("Fewer meetings").assertDoesNotExist()
        chip("This week").performScrollTo().performClick()
        app.onNodeWithText("Fewer meetings").performScrollTo()

        val first = today.take(8) + "01"
        // A week note is stored under the first of the month. It must survive the month note typed
        // below, since week and month keys differ even for the same date.
        store.setReview("week:$first", "Week note")
        chip("Month").performScrollTo().performClick()
        field.performScrollTo().performTextInput("Month note")
        app.mainClock.advanceTimeBy(600); app.waitForIdle()
        assertEquals("Week note", store.getReview("week:$first"))
    }

    @Test
    fun shareSendsTheSummaryThroughTheChooser() {
        reviewAgenda()
        open("Review")
        app.button("Share").performScrollTo().performClick()
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated, so the warning is suppressed.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must hold the completion count and the per-project line. The text is the
        // assertion's message, so a failure prints it.
        assertTrue(text, text.contains("Completed: 12 tasks") && text.contains("Garden: 12 tasks"))

        val first = today.take(8) + "01"
        // Both kinds of note are stored for the same date. Sharing the month must include only the
        // month's own note.
        store.setReview("week:$first", "Week note"); store.setReview("month:$first", "Month note")
        chip("Month").performScrollTo().performClick()
        app.button("Share").performScrollTo().performClick()
        @Suppress("DEPRECATION") val month = shadowOf(app.activity).nextStartedActivity
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(month, month.contains("Note:\nMonth note") && !month.contains("Week note"))
    }
}
