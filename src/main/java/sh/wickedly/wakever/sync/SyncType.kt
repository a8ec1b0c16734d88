package sh.wickedly.wakever.sync

/**
 * Syncable collection type keys.
 */
object SyncType {
    const val SHIFT_TYPE = "shiftType"
    const val CATEGORY = "category"
    const val GROUP = "group"
    const val FEED = "feed"
    const val SCHEDULE = "schedule"
    const val ALARM = "alarm"
    const val SETTINGS = "settings"
    /**
     * Defined as a key but absent from ORDER, so passes driven by ORDER never reach it.
     */
    const val INTEGRATION = "integration"

    /** Order in which the types are processed. */
    val ORDER: List<String> =
        listOf(SHIFT_TYPE, CATEGORY, GROUP, FEED, SCHEDULE, ALARM, SETTINGS)
}
