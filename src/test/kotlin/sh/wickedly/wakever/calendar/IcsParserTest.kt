/*
 * Unit tests for IcsParser.parse on hand-built iCalendar text. The parse helper wraps each event
 * string in VEVENT lines inside one VCALENDAR, with the zone defaulting to UTC. The tests compare
 * starts, ends, all-day flags, uids and titles.
 */
package sh.wickedly.wakever.calendar

import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the feeds rely on in reading an iCalendar text. */
class IcsParserTest {
    private fun parse(vararg events: String, zone: TimeZone = TimeZone.UTC) = IcsParser.parse(
        "BEGIN:VCALENDAR\r\n" + events.joinToString("") { "BEGIN:VEVENT\r\n$it\r\nEND:VEVENT\r\n" } + "END:VCALENDAR",
        zone,
    )

    @Test
    fun allDayEventsKeepTheirDatesWithTheEndExclusive() {
        // The first event has no DTEND and is expected to end the next day, 2025-03-15. The second
        // keeps its exclusive end, 20250323.
        val events = parse("DTSTART;VALUE=DATE:20250314", "DTSTART;VALUE=DATE:20250320\r\nDTEND;VALUE=DATE:20250323")
        assertEquals(listOf("2025-03-14" to "2025-03-15", "2025-03-20" to "2025-03-23"), events.map { it.start to it.end })
        assertEquals(listOf(true, true), events.map { it.allDay })
    }

    @Test
    fun timesAreReadInTheirZone() {
        val events = parse(
            "DTSTART;TZID=Europe/Amsterdam:20250314T080000\r\nDURATION:PT8H",
            "DTSTART:20250701T060000Z\r\nDTEND:20250701T140000Z",
            "DTSTART:20250701T060000",
            zone = TimeZone.of("America/New_York"),
        )
        // Worked values: 08:00 in Amsterdam in mid-March is UTC+1, so 07:00Z, and adding PT8H
        // gives 15:00Z. The Z times are kept as written. The floating 06:00 is read in New York,
        // UTC−4 in July, giving 10:00Z, and with no DTEND or DURATION its end equals its start.
        assertEquals(
            listOf("2025-03-14T07:00:00Z", "2025-03-14T15:00:00Z", "2025-07-01T06:00:00Z", "2025-07-01T14:00:00Z",
                "2025-07-01T10:00:00Z", "2025-07-01T10:00:00Z"),
            events.flatMap { listOf(it.start, it.end) },
        )
    }

    @Test
    fun foldedLinesAreJoinedAndOnlyTheEventsOwnPropertiesCount() {
        val events = parse(
            "UID:long-\r\n uid\r\nDTSTART:20250314T060000Z\r\nSUMMARY:Early\\, ward\r\n\t 3\r\n" +
                "BEGIN:VALARM\r\nSUMMARY:Reminder\r\nEND:VALARM",
            "UID:gone\r\nDTSTART:20250315T060000Z\r\nSTATUS:CANCELLED",
        )
        // Unfolding drops each CRLF plus the one space or tab after it: "long-" and "uid" join,
        // and "\t 3" keeps its space to give "ward 3". "\," becomes a comma. The VALARM SUMMARY
        // does not replace the title, and the cancelled event is dropped.
        assertEquals(listOf("long-uid" to "Early, ward 3"), events.map { it.uid to it.title })
    }
}
