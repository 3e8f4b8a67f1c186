/*
 * Tests QuickAdd.parse on single lines of text: marked tokens are lifted out into fields, and what
 * is left becomes the title.
 */
package com.gallato.tasks.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuickAddTest {
    private val work = Project(name = "Work")

    @Test
    fun readsEveryToken() {
        // Traced: ~1h 30m gives 60 + 30 = 90 minutes, at 9:30 is padded to 09:30, #Q3 is
        // lowercased to q3, and by tomorrow 17:00 fills both due and dueTime.
        val r = QuickAdd.parse("Write report #writing #Q3 !high @Work ~1h 30m at 9:30 by tomorrow 17:00 *deep", listOf(work))
        assertEquals("Write report", r.title)
        assertEquals(listOf("writing", "q3"), r.tags)
        assertEquals("high", r.priority)
        assertEquals(work.id, r.projectId)
        assertEquals(90, r.estimate)
        assertEquals("09:30", r.time)
        assertEquals(Dates.addDays(Dates.today(), 1), r.due)
        assertEquals("17:00", r.dueTime)
        assertEquals("deep", r.energy)
    }

    @Test
    fun priorityWordsLeaveNoRest() {
        assertEquals("Pay rent", QuickAdd.parse("Pay rent !medium", emptyList()).title)
        // !medium and !med both give med, and neither leaves a word behind in the title.
        assertEquals("med", QuickAdd.parse("Pay rent !medium", emptyList()).priority)
        assertEquals("med", QuickAdd.parse("Pay rent !med", emptyList()).priority)
    }

    @Test
    fun unknownProjectRepeatAndBlocker() {
        val r = QuickAdd.parse("Standup @team every weekday ~15m >Plan sprint", listOf(work))
        assertEquals("Standup", r.title)
        assertNull(r.projectId)
        assertEquals("team", r.projectName)
        assertEquals("weekdays", r.repeat?.kind)
        assertEquals(15, r.estimate)
        assertEquals("Plan sprint", r.blockedByTitle)
        val longer = QuickAdd.parse("Plan @Workshop", listOf(work))
        // @Workshop does not match the project Work by its prefix, so only the name is kept.
        assertEquals(listOf("Plan", null, "Workshop"), listOf(longer.title, longer.projectId, longer.projectName))

        val weekly = QuickAdd.parse("Gym every mon", emptyList())
        assertEquals(RepeatRule("weekly", 1, null, mutableListOf(1)), weekly.repeat)
        // every mon yields a weekly rule on day 1 and sets no due date.
        assertNull(weekly.due)
        assertEquals(Dates.addDays(Dates.today(), 1), QuickAdd.parse("x tomorrow", emptyList()).due)
        assertEquals("2030-01-02", QuickAdd.parse("x 2030-01-02", emptyList()).due)
    }
}
