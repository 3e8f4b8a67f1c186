package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The merge shared by the stand-in servers (AccountServer, PcPeer), on the JSON of AppState.
 *
 * "stored" is the server's (or PC's) copy, "incoming" the phone's.
 * - [twoWay] (no base): items only on the phone are added, for an id on both sides the stored
 *   copy wins, nothing is deleted; an empty stored agenda adopts the phone's.
 * - [threeWay] (with base): per id in each list, per key in the map fields, whole value for
 *   settings, streak and the other scalars. The side that changed since the base wins. An item
 *   removed on one side since the base is removed, even if the other side edited it (removal
 *   wins). When both sides changed the same thing, the phone (incoming) wins.
 * - [timer]: last writer wins on updatedAt; a tie keeps the stored timer.
 */
object AgendaMerge {
    /** AppState fields that are maps, merged per key; other objects are whole values. */
    private val MAP_FIELDS = setOf("notes", "dayLog", "mits", "reviews")

    fun twoWay(stored: JsonObject?, incoming: JsonObject): JsonObject {
        if (stored == null || isEmpty(stored)) return incoming
        val out = LinkedHashMap<String, JsonElement>()
        for (key in stored.keys + incoming.keys) {
            val s = stored[key]
            val i = incoming[key]
            out[key] = when {
                s == null -> i!!
                s is JsonArray && i is JsonArray -> {
                    val known = s.map(::idOf).toSet()
                    JsonArray(s + i.filter { idOf(it) !in known })
                }
                key in MAP_FIELDS && s is JsonObject && i is JsonObject -> JsonObject(s + (i - s.keys))
                else -> s
            }
        }
        return JsonObject(out)
    }

    fun threeWay(base: JsonObject, stored: JsonObject, incoming: JsonObject): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for (key in incoming.keys + stored.keys) {
            val b = base[key]
            val s = stored[key]
            val i = incoming[key]
            val merged = when {
                s == i || i == b -> s
                s == b -> i
                s is JsonArray && i is JsonArray -> {
                    val baseItems = (b as? JsonArray).orEmpty().associateBy(::idOf)
                    JsonArray(mergeEntries(baseItems, s.associateBy(::idOf), i.associateBy(::idOf)).values.toList())
                }
                key in MAP_FIELDS && s is JsonObject && i is JsonObject ->
                    JsonObject(mergeEntries(b as? JsonObject ?: emptyMap(), s, i))
                else -> i ?: s
            }
            if (merged != null) out[key] = merged
        }
        return JsonObject(out)
    }

    /** The newer timer by updatedAt; JsonNull when neither side has one. */
    fun timer(stored: JsonElement?, incoming: JsonElement?): JsonElement {
        val s = stored?.takeIf { it is JsonObject }
        val i = incoming?.takeIf { it is JsonObject }
        if (s == null || i == null) return s ?: i ?: JsonNull
        return if (updatedAt(i) > updatedAt(s)) i else s
    }

    fun updatedAt(timer: JsonElement?): Long =
        ((timer as? JsonObject)?.get("updatedAt") as? JsonPrimitive)?.longOrNull ?: 0L

    /** Per-entry three-way merge; the phone's order first, then entries only the stored side has. */
    private fun mergeEntries(
        base: Map<String, JsonElement>,
        stored: Map<String, JsonElement>,
        incoming: Map<String, JsonElement>,
    ): Map<String, JsonElement> {
        val out = LinkedHashMap<String, JsonElement>()
        for (id in incoming.keys + stored.keys) {
            val b = base[id]
            val s = stored[id]
            val i = incoming[id]
            val merged = when {
                s == i -> s
                b == null -> i ?: s          // added on one side (or on both: the phone wins)
                s == null || i == null -> null // removed on one side since the base: removal wins
                s == b -> i
                i == b -> s
                else -> i                     // both edited: the phone wins
            }
            if (merged != null) out[id] = merged
        }
        return out
    }

    /** Items are matched by their "id"; items without one (tagHistory's strings) by their value. */
    private fun idOf(item: JsonElement): String =
        ((item as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull ?: item.toString()

    private fun isEmpty(state: JsonObject): Boolean = state.all { (key, value) ->
        when {
            value is JsonArray -> value.isEmpty()
            key in MAP_FIELDS && value is JsonObject -> value.isEmpty()
            else -> true
        }
    }

    class Outcome(val state: JsonObject, val timer: JsonElement, val stateChanged: Boolean, val changed: Boolean)

    /**
     * One sync request body ({mode, state, timer, base?}) against the stored copy. "pull" and a
     * merge without a base are two-way, unless [pullKeepsStored] (the PC hands back its agenda as
     * it is when it has one); "merge" with a base is three-way.
     */
    fun sync(stored: JsonObject?, storedTimer: JsonElement?, body: JsonObject, pullKeepsStored: Boolean): Outcome {
        val mode = (body["mode"] as? JsonPrimitive)?.contentOrNull
        require(mode == "pull" || mode == "merge") { "Unknown sync mode" }
        val incoming = body["state"] as? JsonObject ?: throw IllegalArgumentException("The request has no agenda data")
        val base = body["base"] as? JsonObject
        val state = when {
            mode == "pull" && pullKeepsStored && stored != null -> stored
            mode == "merge" && base != null && stored != null -> threeWay(base, stored, incoming)
            else -> twoWay(stored, incoming)
        }
        val incomingTimer = body["timer"]
        val timer = timer(storedTimer, incomingTimer)
        val stateChanged = state != incoming
        // Under last-writer-wins a timer's version is its updatedAt.
        val timerChanged = updatedAt(timer) != updatedAt(incomingTimer) || updatedAt(timer) != updatedAt(storedTimer)
        return Outcome(state, timer, stateChanged, stateChanged || state != stored || timerChanged)
    }
}
