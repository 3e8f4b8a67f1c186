/*
 * Tests AgendaMerge on small hand-written agendas: per-id and per-key three-way merges, the
 * two-way merge without a base, sync's choice of merge and its change flags, and the
 * last-writer-wins timer. The helpers build states from raw JSON text. titles reduces a state's
 * tasks to an id-to-title map, so results are compared without regard to order.
 */
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AgendaMergeTest {
    private fun state(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * The text is pasted in unescaped, so ids and titles here must not hold quotes.
     */
    private fun task(id: String, title: String) = """{"id":"$id","title":"$title"}"""

    private fun tasks(vararg items: String) = state("""{"tasks":[${items.joinToString(",")}]}""")

    /**
     * Decoding as string maps needs every task to carry only string fields.
     */
    private fun titles(state: JsonObject): Map<String, String> =
        Json.decodeFromString<List<Map<String, String>>>(state["tasks"].toString()).associate { it["id"]!! to it["title"]!! }

    @Test
    fun addsFromBothSides() {
        val base = tasks(task("a", "A"))
        val merged = AgendaMerge.threeWay(
            base,
            tasks(task("a", "A"), task("s", "server")),
            tasks(task("a", "A"), task("p", "phone")),
        )
        assertEquals(mapOf("a" to "A", "p" to "phone", "s" to "server"), titles(merged))
    }

    @Test
    fun oneSideEditWins() {
        val base = tasks(task("a", "A"), task("b", "B"))
        val merged = AgendaMerge.threeWay(
            base,
            tasks(task("a", "A server"), task("b", "B")),
            tasks(task("a", "A"), task("b", "B phone")),
        )
        assertEquals(mapOf("a" to "A server", "b" to "B phone"), titles(merged))
        // settings changed only on the stored side and streak only on the phone, so each side's
        // whole value is kept.
        val settings = AgendaMerge.threeWay(
            state("""{"settings":{"theme":"dark"},"streak":null}"""),
            state("""{"settings":{"theme":"light"},"streak":null}"""),
            state("""{"settings":{"theme":"dark"},"streak":{"count":3}}"""),
        )
        assertEquals(state("""{"settings":{"theme":"light"},"streak":{"count":3}}"""), settings)
    }

    @Test
    fun deletionsSinceTheBaseAreKept() {
        val base = tasks(task("a", "A"), task("b", "B"), task("c", "C"))
        val merged = AgendaMerge.threeWay(
            base,
            tasks(task("b", "B"), task("c", "C server")),
            tasks(task("a", "A"), task("c", "C")),
        )
        // a removed on the server, b removed on the phone, c edited on the server.
        assertEquals(mapOf("c" to "C server"), titles(merged))
        // A removal wins over an edit on the other side.
        assertEquals(emptyMap<String, String>(), titles(AgendaMerge.threeWay(base, tasks(task("a", "A edited")), tasks())))
        val notes = AgendaMerge.threeWay(
            state("""{"notes":{"d1":"x","d2":"y"}}"""),
            state("""{"notes":{"d2":"y"}}"""),
            state("""{"notes":{"d1":"x","d2":"y","d3":"z"}}"""),
        )
        // Traced: d1 was removed on the server and d3 was added on the phone, so d2 and d3 remain.
        // JsonObject equality compares content, so the key order in the expected object does not
        // matter.
        assertEquals(state("""{"notes":{"d3":"z","d2":"y"}}"""), notes)
    }

    @Test
    fun conflictsGoToThePhone() {
        val merged = AgendaMerge.threeWay(
            tasks(task("a", "A")),
            tasks(task("a", "A server")),
            tasks(task("a", "A phone")),
        )
        assertEquals(mapOf("a" to "A phone"), titles(merged))
        val tags = AgendaMerge.threeWay(
            state("""{"tagHistory":["x"],"seeded":false}"""),
            state("""{"tagHistory":["x","y"],"seeded":true}"""),
            state("""{"tagHistory":["z"],"seeded":false}"""),
        )
        // tagHistory strings are matched by value. z is new on the phone and y is new on the
        // server, while x, dropped by the phone, is removed. seeded changed only on the server, so
        // true is kept.
        assertEquals(state("""{"tagHistory":["z","y"],"seeded":true}"""), tags)
    }

    @Test
    fun withoutBaseTheStoredCopyWinsAndNothingIsDeleted() {
        val merged = AgendaMerge.twoWay(
            tasks(task("a", "A server"), task("s", "server")),
            tasks(task("a", "A phone"), task("p", "phone")),
        )
        // With no base, the stored title wins for a, and ids found on only one side are all kept.
        assertEquals(mapOf("a" to "A server", "s" to "server", "p" to "phone"), titles(merged))
        val phone = state("""{"settings":{"theme":"dark"},"tasks":[${task("p", "phone")}]}""")
        assertEquals(phone, AgendaMerge.twoWay(null, phone))
        // This stored copy counts as empty: its lists and notes are empty, and settings is a whole
        // value whose content is not inspected. So the phone's agenda is returned unchanged.
        assertEquals(phone, AgendaMerge.twoWay(state("""{"settings":{},"tasks":[],"notes":{}}"""), phone))
    }

    @Test
    fun pullAndFlags() {
        val stored = tasks(task("s", "server"))
        val phone = tasks(task("p", "phone"))
        val pull = state("""{"mode":"pull","state":$phone,"timer":null}""")
        val account = AgendaMerge.sync(stored, null, pull, pullKeepsStored = false)
        assertEquals(mapOf("s" to "server", "p" to "phone"), titles(account.state))
        // A pull without pullKeepsStored merges two-way. The result differs from what the phone
        // sent, so both flags are set.
        assertTrue(account.stateChanged && account.changed)
        val pc = AgendaMerge.sync(stored, null, pull, pullKeepsStored = true)
        assertEquals(stored, pc.state)
        val same = state("""{"mode":"merge","state":$stored,"base":$stored,"timer":null}""")
        val upToDate = AgendaMerge.sync(stored, null, same, pullKeepsStored = false)
        // Base, stored and incoming are all equal and neither side has a timer, so the state
        // equals both copies and both flags stay false.
        assertFalse(upToDate.stateChanged || upToDate.changed)
    }

    @Test
    fun timerIsLastWriterWins() {
        val old = state("""{"mode":"focus","updatedAt":100}""")
        val new = state("""{"mode":"break","updatedAt":200}""")
        assertEquals(new, AgendaMerge.timer(old, new))
        assertEquals(new, AgendaMerge.timer(new, old))
        assertEquals(old, AgendaMerge.timer(old, null))
        val outcome = AgendaMerge.sync(
            tasks(), old, state("""{"mode":"merge","state":${tasks()},"base":${tasks()},"timer":$new}"""), false,
        )
        assertEquals(new, outcome.timer)
        // changed is set by the timer alone: the result's updatedAt of 200 differs from the stored
        // 100. Both agendas are empty and equal, so stateChanged stays false.
        assertTrue(outcome.changed)
        assertFalse(outcome.stateChanged)
    }
}
