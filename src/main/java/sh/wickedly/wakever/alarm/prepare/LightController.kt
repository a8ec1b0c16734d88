package sh.wickedly.wakever.alarm.prepare

import sh.wickedly.wakever.model.Alarm

/** Switches the plugs and lights that prepare an alarm. */
interface LightController {
    /** Switches on the smart plug of the alarm's Bluetooth output. */
    suspend fun plugOn(alarm: Alarm)

    /** Brightens the alarm's lights over [minutes] up to its plan's brightness. */
    suspend fun sunrise(alarm: Alarm, minutes: Int)

    /** The alarm rings: the lights reach their end state. */
    suspend fun complete(alarm: Alarm)

    /** The alarm was skipped or cancelled: a running sunrise stops. */
    suspend fun cancel(alarm: Alarm)
}
