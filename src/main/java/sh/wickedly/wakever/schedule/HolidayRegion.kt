/*
 * Gives the public holiday dates of a year for the chosen country as a set: fixed calendar dates
 * plus days counted from Easter Sunday, which the companion works out with integer arithmetic
 * alone. NONE gives an empty set. Nothing is cached or shared; each call builds its set anew.
 */
package sh.wickedly.wakever.schedule

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.Serializable

/** The country whose public holidays count. */
@Serializable
enum class HolidayRegion {
    /**
     * Gives no holidays, so with it no date counts as a holiday.
     */
    NONE,
    NL,
    BE,
    ;

    /** The public holidays of [year] in this region. */
    fun holidays(year: Int): Set<LocalDate> {
        val easter = easterSunday(year)
        // Offsets count calendar days from Easter Sunday, so 1 is the Monday after it.
        fun easterPlus(days: Int) = easter.plus(days, DateTimeUnit.DAY)
        return when (this) {
            NONE -> emptySet()
            NL -> {
                val kingsDay = LocalDate(year, 4, 27)
                // A set, so a day counted from Easter that lands on a fixed date appears only
                // once.
                setOf(
                    LocalDate(year, 1, 1),
                    easter,
                    easterPlus(1),
                    if (kingsDay.dayOfWeek == DayOfWeek.SUNDAY) LocalDate(year, 4, 26) else kingsDay,
                    LocalDate(year, 5, 5),
                    easterPlus(39),
                    easterPlus(49),
                    easterPlus(50),
                    LocalDate(year, 12, 25),
                    LocalDate(year, 12, 26),
                )
            }
            BE -> setOf(
                LocalDate(year, 1, 1),
                easterPlus(1),
                LocalDate(year, 5, 1),
                easterPlus(39),
                easterPlus(50),
                LocalDate(year, 7, 21),
                LocalDate(year, 8, 15),
                LocalDate(year, 11, 1),
                LocalDate(year, 11, 11),
                LocalDate(year, 12, 25),
            )
        }
    }

    companion object {
        /** Easter Sunday by the anonymous Gregorian algorithm. */
        internal fun easterSunday(year: Int): LocalDate {
            val a = year % 19
            val b = year / 100
            val c = year % 100
            val d = b / 4
            val e = b % 4
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - d - g + 15) % 30
            val i = c / 4
            val k = c % 4
            val l = (32 + 2 * e + 2 * i - h - k) % 7
            val m = (a + 11 * h + 22 * l) / 451
            // For 2024: a=10, h=4, l=5, m=0, so h+l-7m+114 is 123, giving month 123/31=3 and day
            // 123%31+1=31, March 31; easterPlus(39) is then May 9.
            val month = (h + l - 7 * m + 114) / 31
            val day = (h + l - 7 * m + 114) % 31 + 1
            return LocalDate(year, month, day)
        }
    }
}
