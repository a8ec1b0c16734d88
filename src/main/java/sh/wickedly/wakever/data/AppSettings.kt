package sh.wickedly.wakever.data

import kotlinx.datetime.DayOfWeek
import sh.wickedly.wakever.model.DayProfile
import sh.wickedly.wakever.schedule.HolidayRegion

/**
 * The app-wide settings; stored as one [SettingsDto]. The defaults are the settings of a new
 * install.
 */
data class AppSettings(
    val workProfile: DayProfile = DayProfile(),
    val offProfile: DayProfile = DayProfile(),
    val workDays: Set<DayOfWeek> = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
    ),
    val primaryScheduleId: Long? = null,
    /** Minutes before an alarm that its notice shows; 0 = off. */
    val preAnnounceMinutes: Int = 30,
    val defaultSound: String? = null,
    val holidayRegion: HolidayRegion = HolidayRegion.NONE,
    val holidaysAreOff: Boolean = true,
    /** Minutes of sleep wanted before the next alarm; 0 = no bedtime reminder. */
    val sleepGoalMinutes: Int = 0,
    val alarmScreen: AlarmScreenStyle = AlarmScreenStyle.DAWN,
    val swapAlarmButtons: Boolean = false,
    val roamAlarmButtons: Boolean = false,
    val vibrateWatch: Boolean = false,
)
