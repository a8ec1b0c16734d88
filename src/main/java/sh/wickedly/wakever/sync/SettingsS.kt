/*
 * Groups user preferences into one kotlinx.serialization value that can be encoded and decoded
 * whole.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable
import sh.wickedly.wakever.model.DayProfile
import sh.wickedly.wakever.schedule.HolidayRegion

/**
 * Properties with defaults may be missing from encoded input and then take those defaults; a
 * missing property without a default makes decoding fail.
 */
@Serializable
data class SettingsS(

    // --- user preferences ---

    val workProfile: DayProfile,
    val offProfile: DayProfile,

    val workDays: List<Int>,

    val primarySchedule: String? = null,

    val preAnnounceMinutes: Int,

    val defaultSound: String? = null,

    val holidayRegion: HolidayRegion,
    val holidaysAreOff: Boolean,

    val sleepGoalMinutes: Int = 0,

    val alarmScreen: String? = null,
    val swapAlarmButtons: Boolean = false,
    val roamAlarmButtons: Boolean = false,

)
