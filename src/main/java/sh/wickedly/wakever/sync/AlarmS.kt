/*
 * Describes one alarm as a kotlinx.serialization record for sync, where defaulted fields let input
 * that lacks those keys still decode.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable
import sh.wickedly.wakever.model.AlarmExtras
import sh.wickedly.wakever.model.AlarmSeries
import sh.wickedly.wakever.model.DismissChallenge
import sh.wickedly.wakever.model.ProfileOverride

/**
 * Decoding fails if label, enabled or trigger is absent, since only those three have no defaults.
 */
@Serializable
data class AlarmS(
    val label: String,
    val category: String? = null,
    val group: String? = null,
    val enabled: Boolean,
    val sound: String? = null,
    val profileOverride: ProfileOverride = ProfileOverride(),
    val trigger: TriggerS,
    val skipHolidays: Boolean = false,
    val challenge: DismissChallenge = DismissChallenge.NONE,
    val series: AlarmSeries? = null,
    val extras: AlarmExtras = AlarmExtras(),
)
