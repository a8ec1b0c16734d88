package sh.wickedly.wakever.calendar

import kotlin.time.Duration

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * One VEVENT as calendar_event stores it: an all-day event has ISO dates (`2025-03-14`, the end
 * exclusive), a timed one ISO instants in UTC (`2025-03-14T06:00:00Z`).
 */
internal data class IcsEvent(
    val uid: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val title: String,
)

/**
 * Reads the VEVENTs of an iCalendar text: folded lines, UID (with RECURRENCE-ID for a changed
 * instance), DTSTART/DTEND (or DURATION) as dates, UTC, TZID or floating times, SUMMARY with its
 * escapes. Cancelled events and events without a start are left out; RRULEs are not expanded.
 */
internal object IcsParser {

    /** Floating times and unknown TZIDs are read in [zone]. */
    fun parse(text: String, zone: TimeZone = TimeZone.currentSystemDefault()): List<IcsEvent> {
        val events = mutableListOf<IcsEvent>()
        var current: MutableMap<String, Property>? = null
        // Components nested in a VEVENT (VALARM) have their own properties, which are skipped.
        var nested = 0
        for (line in unfold(text)) {
            val property = property(line) ?: continue
            when {
                property.name == "BEGIN" && property.value.equals("VEVENT", ignoreCase = true) &&
                    current == null -> current = mutableMapOf()
                property.name == "BEGIN" && current != null -> nested++
                property.name == "END" && current != null && nested > 0 -> nested--
                property.name == "END" && property.value.equals("VEVENT", ignoreCase = true) &&
                    current != null -> {
                    event(current, zone)?.let { events += it }
                    current = null
                }
                current != null && nested == 0 -> if (property.name !in current) current[property.name] = property
            }
        }
        return events
    }

    /** Joins continuation lines (starting with a space or tab) to the line before. */
    fun unfold(text: String): List<String> {
        val lines = mutableListOf<String>()
        for (raw in text.split("\r\n", "\n", "\r")) {
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.lastIndex] = lines.last() + raw.substring(1)
            } else if (raw.isNotEmpty()) {
                lines += raw
            }
        }
        return lines
    }

    /** Undoes the TEXT escapes: `\\`, `\;`, `\,`, `\n` / `\N`. */
    fun unescape(value: String): String = buildString {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '\\' && i + 1 < value.length) {
                when (val next = value[i + 1]) {
                    'n', 'N' -> append('\n')
                    else -> append(next)
                }
                i += 2
            } else {
                append(c)
                i++
            }
        }
    }

    private class Property(val name: String, val params: Map<String, String>, val value: String)

    private fun property(line: String): Property? {
        // The value starts at the first colon outside a quoted parameter value.
        var quoted = false
        var colon = -1
        for ((i, c) in line.withIndex()) {
            if (c == '"') quoted = !quoted
            if (c == ':' && !quoted) {
                colon = i
                break
            }
        }
        if (colon < 0) return null
        val head = splitOutsideQuotes(line.substring(0, colon), ';')
        val params = head.drop(1).mapNotNull { param ->
            val eq = param.indexOf('=')
            if (eq < 0) null
            else param.substring(0, eq).uppercase() to param.substring(eq + 1).trim('"')
        }.toMap()
        return Property(head.first().uppercase(), params, line.substring(colon + 1))
    }

    private fun splitOutsideQuotes(text: String, separator: Char): List<String> {
        val parts = mutableListOf<String>()
        val part = StringBuilder()
        var quoted = false
        for (c in text) {
            if (c == '"') quoted = !quoted
            if (c == separator && !quoted) {
                parts += part.toString()
                part.clear()
            } else {
                part.append(c)
            }
        }
        parts += part.toString()
        return parts
    }

    private fun event(props: Map<String, Property>, zone: TimeZone): IcsEvent? {
        if (props["STATUS"]?.value.equals("CANCELLED", ignoreCase = true)) return null
        val startProp = props["DTSTART"] ?: return null
        val start = time(startProp, zone) ?: return null
        // An end of the other kind than the start (a date for a timed start) is not used.
        val end = (props["DTEND"]?.let { time(it, zone) } ?: props["DURATION"]?.let { plus(start, it.value) })
            ?.takeIf { (it is Time.Date) == (start is Time.Date) }
            ?: if (start is Time.Date) Time.Date(start.date.plus(1, DateTimeUnit.DAY)) else start
        val title = props["SUMMARY"]?.value?.let(::unescape).orEmpty()
        val baseUid = props["UID"]?.value?.let(::unescape)?.takeIf { it.isNotBlank() }
            ?: "${startProp.value}-${title.hashCode()}"
        // A changed instance of a recurring event shares its UID; its RECURRENCE-ID sets it apart.
        val uid = props["RECURRENCE-ID"]?.let { "$baseUid/${it.value}" } ?: baseUid
        return IcsEvent(
            uid = uid,
            start = start.text(),
            end = end.text(),
            allDay = start is Time.Date,
            title = title,
        )
    }

    private sealed interface Time {
        fun text(): String

        class Date(val date: LocalDate) : Time {
            override fun text(): String = date.toString()
        }

        class At(val instant: kotlin.time.Instant) : Time {
            override fun text(): String = instant.toString()
        }
    }

    private fun time(property: Property, zone: TimeZone): Time? = runCatching {
        val value = property.value.trim()
        if (property.params["VALUE"].equals("DATE", ignoreCase = true) || value.length == 8) {
            return@runCatching Time.Date(LocalDate(value.take(4).toInt(), value.substring(4, 6).toInt(), value.substring(6, 8).toInt()))
        }
        // yyyyMMddTHHmmss, then Z for UTC.
        val local = LocalDateTime(
            value.take(4).toInt(), value.substring(4, 6).toInt(), value.substring(6, 8).toInt(),
            value.substring(9, 11).toInt(), value.substring(11, 13).toInt(),
            value.substring(13, 15).toInt().coerceAtMost(59),
        )
        val timeZone = when {
            value.endsWith("Z") -> TimeZone.UTC
            property.params["TZID"] != null -> zoneOf(property.params.getValue("TZID")) ?: zone
            else -> zone
        }
        Time.At(local.toInstant(timeZone))
    }.getOrNull()

    private fun zoneOf(tzid: String): TimeZone? =
        runCatching { TimeZone.of(tzid.removePrefix("/")) }.getOrNull()

    /** [start] plus an ISO duration like `PT8H` or `P1D`; null when it can't be read. */
    private fun plus(start: Time, duration: String): Time? = runCatching {
        val parsed = Duration.parseIsoString(duration.trim())
        when (start) {
            is Time.Date -> Time.Date(start.date.plus(parsed.inWholeDays.toInt().coerceAtLeast(1), DateTimeUnit.DAY))
            is Time.At -> Time.At(start.instant + parsed)
        }
    }.getOrNull()
}
