package sh.wickedly.wakever.alarm.prepare

/**
 * A preparation ahead of an alarm. The order is fixed: AlarmScheduler derives request codes from
 * the ordinal.
 */
enum class PrepKind {
    /** Keep a Bluetooth speaker awake by playing silence. */
    KEEP_ALIVE,

    /** Switch on the speaker's smart plug. */
    PLUG,

    /** Start the sunrise of the alarm's lights. */
    LIGHT,

    /** Check that the Bluetooth speaker is connected. */
    CHECK,
}
