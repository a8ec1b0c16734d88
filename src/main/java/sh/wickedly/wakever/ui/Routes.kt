/*
 * Holds navigation route strings. Each pattern with an {id} placeholder has a builder that fills
 * in the value, and the two must stay textually in step.
 */
package sh.wickedly.wakever.ui

/** Navigation route patterns and their builders. */
object Routes {
    const val SCHEDULE = "schedule"
    const val ALARMS = "alarms"
    const val SETTINGS = "settings"
    const val EDIT = "edit/{id}"
    const val SCHEDULE_CALENDAR = "schedule/calendar/{id}"

    /**
     * For example, scheduleCalendar(42) gives "schedule/calendar/42", which matches
     * SCHEDULE_CALENDAR.
     */
    fun scheduleCalendar(id: Long) = "schedule/calendar/$id"

    // Settings sub-pages
    const val SHIFT_TYPES = "settings/shift-types"
    const val PROFILES = "settings/profiles"
    const val RELIABILITY = "settings/reliability"
    const val CLOUD = "settings/cloud"
    const val LIGHTS = "settings/lights"
    const val CATEGORIES = "settings/categories"
    const val SETTINGS_SECTION = "settings/section/{id}"

    /**
     * For example, settingsSection("x") gives "settings/section/x".
     */
    fun settingsSection(id: String) = "settings/section/$id"

    const val UPDATES = "settings/updates"
    const val GROUPS = "settings/groups"

    const val CALENDARS = "settings/calendars"

    /**
     * For example, edit(7) gives "edit/7", which matches EDIT.
     */
    fun edit(id: Long) = "edit/$id"
}
