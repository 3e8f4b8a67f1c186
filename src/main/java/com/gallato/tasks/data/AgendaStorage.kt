package com.gallato.tasks.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/** Reads and writes the whole app state as JSON in filesDir/agenda-state.json. */
object AgendaStorage {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val lock = Any()

    private fun file(context: Context) = File(context.filesDir, "agenda-state.json")

    /** The saved state, or null when there is none or it can't be read. */
    fun load(context: Context): AppState? = synchronized(lock) {
        runCatching { parse(file(context).readText()) }.getOrNull()
    }

    /** Writes a temporary file and renames it over the state file, so a reader never sees half a file. */
    fun save(context: Context, state: AppState) = save(context, exportJson(state))

    /** Writes [text], the state already serialised, in the same way. */
    fun save(context: Context, text: String) {
        synchronized(lock) {
            val target = file(context)
            val temporary = File(target.parentFile, "${target.name}.tmp")
            temporary.writeText(text)
            if (!temporary.renameTo(target)) {
                target.writeText(temporary.readText()); temporary.delete()
            }
        }
    }

    fun exportJson(state: AppState): String = json.encodeToString(AppState.serializer(), state)

    fun parse(text: String): AppState = json.decodeFromString(AppState.serializer(), text)
}
