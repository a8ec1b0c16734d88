/*
 * Holds the app's settings as one record that kotlinx.serialization can encode and decode as a
 * whole.
 */
package sh.wickedly.wakever.data

import kotlinx.serialization.Serializable
import sh.wickedly.wakever.model.DayProfile
import sh.wickedly.wakever.schedule.HolidayRegion

/**
 * Only the last five fields have defaults and may be missing from input; under default decoding
 * settings the other eight must be present.
 */
@Serializable
data class SettingsDto(
    val workProfile: DayProfile,
    val offProfile: DayProfile,
    val workDays: List<Int>,
    val primaryScheduleId: Long?,
    val preAnnounceMinutes: Int,
    val defaultSound: String?,
    val holidayRegion: HolidayRegion,
    val holidaysAreOff: Boolean,
    val sleepGoalMinutes: Int = 0,
    val alarmScreen: AlarmScreenStyle = AlarmScreenStyle.DAWN,
    val swapAlarmButtons: Boolean = false,
    val roamAlarmButtons: Boolean = false,
    val vibrateWatch: Boolean = false,
)
