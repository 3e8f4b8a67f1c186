/*
 * Converts between "YYYY-MM-DD" date strings, "HH:MM" time strings, minute counts and epoch
 * millis, and renders them as short English labels. Most date functions go through parse, so a
 * null, blank or malformed date quietly becomes today instead of throwing. The week helpers take a
 * weekStart from 0 for Sunday to 6 for Saturday, the same numbering dowOf returns. Conversions to
 * and from millis use the device's default time zone.
 */
package com.gallato.tasks.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

/**
 * Date helpers. Dates are plain "YYYY-MM-DD" strings. Times are "HH:MM".
 */
object Dates {
    /**
     * DOW is indexed by the Sunday=0 day number used throughout this object, and MON by monthValue
     * - 1.
     */
    val DOW = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    val MON = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val LONG_DOW = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

    private val ISO = DateTimeFormatter.ISO_LOCAL_DATE

    fun today(): String = LocalDate.now().format(ISO)
    fun nowIso(): String = LocalDateTime.now().toString()

    fun ymd(date: LocalDate): String = date.format(ISO)

    fun parse(key: String?): LocalDate =
        try {
            // take(10) keeps only the date part, so an ISO date-time string still parses as its
            // day.
            if (key.isNullOrBlank()) LocalDate.now() else LocalDate.parse(key.take(10), ISO)
        } catch (e: Exception) {
            LocalDate.now()
        }

    fun addDays(key: String, n: Long): String = ymd(parse(key).plusDays(n))

    fun diffDays(from: String, to: String): Long = ChronoUnit.DAYS.between(parse(from), parse(to))

    /** 0 = Sunday … 6 = Saturday. */
    fun dowOf(key: String): Int = parse(key).dayOfWeek.value % 7 // Mon=1..Sun=7 → Sun=0

    fun startOfWeek(key: String, weekStart: Int = 1): String {
        val d = parse(key)
        // A weekStart outside 0..6 falls back to Monday.
        val ws = if (weekStart in 0..6) weekStart else 1
        // This is the number of days since the week began. For a Thursday (4) with ws=1 it gives
        // (4-1+7)%7=3, so it steps back to Monday. With ws=0 it steps back 4 days to Sunday. The
        // +7 keeps the value non-negative before the modulo.
        val back = (d.dayOfWeek.value % 7 - ws + 7) % 7
        return ymd(d.minusDays(back.toLong()))
    }

    fun daysOfWeek(key: String, weekStart: Int = 1): List<String> {
        val start = startOfWeek(key, weekStart)
        return (0L until 7L).map { addDays(start, it) }
    }

    // ---- formatting ----
    fun fmtDay(key: String): String {
        val d = parse(key)
        return "${DOW[d.dayOfWeek.value % 7]} ${d.dayOfMonth}"
    }

    fun fmtLong(key: String): String {
        val d = parse(key)
        return "${LONG_DOW[d.dayOfWeek.value % 7]}, ${d.dayOfMonth} ${MON[d.monthValue - 1]} ${d.year}"
    }

    fun fmtMonth(key: String): String {
        val d = parse(key)
        return "${MON[d.monthValue - 1]} ${d.year}"
    }

    fun shortDate(key: String): String {
        val d = parse(key)
        return "${d.dayOfMonth} ${MON[d.monthValue - 1]}"
    }

    fun relativeDay(key: String?): String {
        if (key.isNullOrBlank()) return ""
        // n is positive when key lies in the future and negative when it is past.
        val n = diffDays(today(), key)
        return when {
            n == 0L -> "Today"
            n == 1L -> "Tomorrow"
            n == -1L -> "Yesterday"
            // A day two or more days past reads as overdue, so n=-3 gives "3d overdue".
            n < -1L -> "${-n}d overdue"
            // A day 2 to 6 days ahead shows its weekday and day number. Anything farther ahead
            // shows the day and month.
            n < 7L -> fmtDay(key)
            else -> shortDate(key)
        }
    }

    // ---- millis <-> date/time ----
    fun dateFromMillis(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().format(ISO)

    fun timeFromMillis(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime()
            .format(DateTimeFormatter.ofPattern("HH:mm"))

    /**
     * A time string that fails to parse falls back to midnight.
     */
    fun millis(key: String, time: String = "00:00"): Long =
        LocalDateTime.of(parse(key), parseTime(time) ?: LocalTime.MIDNIGHT)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // ---- time HH:MM ----
    fun toMinutes(hhmm: String?): Int? {
        if (hhmm.isNullOrBlank()) return null
        val p = hhmm.split(":")
        if (p.size < 2) return null
        val h = p[0].toIntOrNull() ?: return null
        // take(2) ignores anything after the minutes, such as seconds in "09:30:15".
        val m = p[1].take(2).toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    fun parseTime(hhmm: String): LocalTime? {
        val mins = toMinutes(hhmm) ?: return null
        return LocalTime.of(mins / 60, mins % 60)
    }

    fun fromMinutes(mins: Int): String {
        // This wraps any count into one day, so -30 gives 1410 ("23:30") and 1500 gives 60
        // ("01:00").
        val m = (mins % 1440 + 1440) % 1440
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60)
    }

    fun fmtMinutes(minutes: Number?): String {
        // Null and negative values count as 0, and fractions are truncated. For example, 125 gives
        // "2h 5m".
        val v = (minutes?.toInt() ?: 0).coerceAtLeast(0)
        if (v < 60) return "${v}m"
        val h = v / 60
        val r = v % 60
        return if (r == 0) "${h}h" else "${h}h ${r}m"
    }

    fun nowMinutes(): Int = LocalTime.now().let { it.hour * 60 + it.minute }

    fun weekdayLabel(key: String): String = DOW[dowOf(key)]

    /** All YYYY-MM-DD days of the month containing the date in monthKey. */
    fun monthDays(monthKey: String): List<String> {
        // Any date inside the month works as monthKey.
        val ym = YearMonth.from(parse(monthKey))
        return (1..ym.lengthOfMonth()).map { ymd(ym.atDay(it)) }
    }

    fun isWeekend(key: String) = dowOf(key) == 0 || dowOf(key) == 6
}

/**
 * The id is the prefix followed by the first 8 hex characters of a random UUID with its dashes
 * removed.
 */
fun newId(prefix: String): String = prefix + UUID.randomUUID().toString().replace("-", "").take(8)
