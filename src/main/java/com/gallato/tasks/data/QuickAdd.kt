/*
 * Turns one free-text task line into a QuickAddResult through a fixed sequence of regex passes
 * over the working string t. Each pass stores a field on the shared result and deletes its token,
 * so later passes see only what earlier ones left and the order of passes decides conflicts.
 * quickDate turns date words into ISO strings through Dates, relative to today and weekStart.
 * Whatever text survives, with whitespace collapsed, becomes the title.
 */
package com.gallato.tasks.data

import kotlin.math.roundToInt

/** Quick-add mini-language. */
object QuickAdd {

    /**
     * Weekday names match either the three-letter prefix or the full name, and an ISO date is
     * matched only by its shape.
     */
    private const val DATE_WORD =
        "today|tomorrow|next week|mon(?:day)?|tue(?:sday)?|wed(?:nesday)?|thu(?:rsday)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?|\\d{4}-\\d{2}-\\d{2}"

    fun parse(raw: String, projects: List<Project>, weekStart: Int = 1): QuickAddResult {
        var t = raw.trim()
        val out = QuickAddResult(t)
        if (t.isEmpty()) return out

        // repeat phrase
        val every = Regex("\\bevery\\s+(day|week|month|weekdays?|\\d+\\s*d|\\d+\\s*w|" + DATE_WORD + ")\\b", RegexOption.IGNORE_CASE)
        t = every.replace(t) { m ->
            val tok = m.groupValues[1].lowercase().replace(Regex("\\s+"), " ")
            out.repeat = when {
                tok == "day" -> RepeatRule("daily")
                tok == "week" -> RepeatRule("every", 1, "week")
                tok == "month" -> RepeatRule("monthly")
                tok.startsWith("weekday") -> RepeatRule("weekdays")
                Regex("^\\d+\\s*d$").matches(tok) -> RepeatRule("every", tok.dropLast(1).trim().toIntOrNull() ?: 2, "day")
                Regex("^\\d+\\s*w$").matches(tok) -> RepeatRule("every", tok.dropLast(1).trim().toIntOrNull() ?: 2, "week")
                else -> {
                    // Indices run from Sunday at 0, so "every friday" gives a weekly rule on day
                    // 5. Tokens that are not weekday names, such as "today" or an ISO date, fall
                    // back to day 1.
                    val days = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
                    val idx = days.indexOfFirst { tok.startsWith(it) }
                    RepeatRule("weekly", 1, null, mutableListOf(if (idx >= 0) idx else 1))
                }
            }
            ""
        }
        // energy *deep|*light
        t = Regex("\\*(deep|light)\\b", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.energy = m.groupValues[1].lowercase(); ""
        }
        // not before ^date
        t = Regex("\\^($DATE_WORD)\\b", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.notBefore = quickDate(weekStart, m.groupValues[1]); ""
        }
        // blocked-by >title (must be last token)
        t = Regex("\\s*>([^#!~@^*>]+)$").replace(t) { m ->
            out.blockedByTitle = m.groupValues[1].trim(); ""
        }
        // by <date> [HH:MM]
        t = Regex("\\bby\\s+($DATE_WORD)(?:\\s+(\\d{1,2}:\\d{2}))?", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.due = quickDate(weekStart, m.groupValues[1])
            // padStart makes "9:30" into "09:30", so times keep a fixed HH:MM width.
            if (m.groupValues[2].isNotEmpty()) out.dueTime = m.groupValues[2].padStart(5, '0')
            ""
        }
        // at HH:MM
        t = Regex("\\bat\\s+(\\d{1,2}[:.]\\d{2})\\b", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.time = m.groupValues[1].replace('.', ':').padStart(5, '0'); ""
        }
        // #tags
        t = Regex("#([\\w-]+)").replace(t) { m -> out.tags.add(m.groupValues[1].lowercase()); "" }
        // !priority
        t = Regex("!(high|medium|med|low)", RegexOption.IGNORE_CASE).replace(t) { m ->
            val p = m.groupValues[1].lowercase(); out.priority = if (p.startsWith("med")) "med" else p; ""
        }
        // @project — longest name first, '@' must start the text or follow whitespace
        for (p in projects.sortedByDescending { it.name.length }) {
            // Projects are sorted longest name first, so "@Home Office" is tried before "@Home".
            val needle = "@${p.name}"
            if (p.name.isBlank()) continue
            val idx = t.indexOf(needle, ignoreCase = true)
            // The next character must not be a letter or digit, so "@Home" is not matched inside
            // "@Homework".
            if (idx >= 0 && (idx == 0 || t[idx - 1].isWhitespace()) && t.getOrNull(idx + needle.length)?.isLetterOrDigit() != true) {
                out.projectId = p.id
                // A space replaces the token so that the words on either side do not join.
                t = t.substring(0, idx) + " " + t.substring(idx + needle.length)
                break
            }
        }
        if (out.projectId == null) {
            // This runs only when no known project matched. It records an unknown name, and the
            // last such match wins.
            t = Regex("@([\\w-]+)").replace(t) { m -> out.projectName = m.groupValues[1]; "" }
        }
        // ~estimate
        t = Regex("~(\\d+(?:\\.\\d+)?)\\s*h\\s*(\\d+)\\s*m", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.estimate = (m.groupValues[1].toDouble() * 60 + m.groupValues[2].toDouble()).roundToInt(); ""
        }
        // The hours-and-minutes pass runs first, so "~1h30m" gives 90 rather than leaving "30m"
        // behind. Here "~1.5h" gives 90.
        t = Regex("~(\\d+(?:\\.\\d+)?)\\s*h", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.estimate = (m.groupValues[1].toDouble() * 60).roundToInt(); ""
        }
        t = Regex("~(\\d+)\\s*m", RegexOption.IGNORE_CASE).replace(t) { m ->
            out.estimate = m.groupValues[1].toIntOrNull() ?: 0; ""
        }
        // standalone dates
        t = Regex("\\b($DATE_WORD)\\b", RegexOption.IGNORE_CASE).replace(t) { m ->
            val d = quickDate(weekStart, m.groupValues[1])
            // Every date word is removed, but a due date already set by "by" is kept, and
            // otherwise the first standalone date wins.
            if (d != null) { if (out.due == null) out.due = d; "" } else m.value
        }
        t = t.replace(Regex("\\s+"), " ").trim()
        // If every token was consumed, the trimmed raw input is used as the title.
        out.title = t.ifEmpty { raw.trim() }
        return out
    }

    private fun quickDate(weekStart: Int, word: String?): String? {
        var w = (word ?: "").lowercase().trim()
        if (w == "today") w = Dates.today()
        else if (w == "tomorrow") w = Dates.addDays(Dates.today(), 1)
        else if (w == "next week") w = Dates.addDays(Dates.startOfWeek(Dates.today(), weekStart), 7)
        else if (w.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { /* ISO date is used as is */ }
        else {
            val days = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
            val target = days.indexOfFirst { w.startsWith(it) }
            if (target < 0) return null
            val cur = Dates.dowOf(Dates.today())
            // With today at index 3 and target "mon" at index 1, (1 - 3 + 7) % 7 = 5 days ahead.
            // The same weekday maps to 7, which is the following week.
            var diff = (target - cur + 7) % 7
            if (diff == 0) diff = 7
            w = Dates.addDays(Dates.today(), diff.toLong())
        }
        return w
    }
}
