package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/**
 * Where an alarm plays. Subclasses have no SerialName, so their fully qualified class names are
 * the serialized type tag; renaming or moving one breaks decoding of stored extras.
 */
@Serializable
sealed interface AlarmOutput {

    /** The phone's own speaker. */
    @Serializable
    data object Phone : AlarmOutput

    /**
     * A Bluetooth speaker by [address]. [alsoPhone] plays quietly on the phone as well. [plug]
     * names a smart plug that is switched on [plugLeadMinutes] ahead; [fallbackSeconds] is the
     * grace before falling back to the phone; [keepAliveHours] keeps the connection up ahead
     * (0 = off).
     */
    @Serializable
    data class Bluetooth(
        val address: String,
        val name: String,
        val alsoPhone: Boolean = false,
        val plug: String? = null,
        val fallbackSeconds: Int = 30,
        val keepAliveHours: Int = 0,
        val plugLeadMinutes: Int = 5,
    ) : AlarmOutput

    /** A Cast device by route [id]. */
    @Serializable
    data class Cast(
        val id: String,
        val name: String,
        val alsoPhone: Boolean = false,
    ) : AlarmOutput

    /** A Spotify Connect device by Spotify device [id]. */
    @Serializable
    data class SpotifyConnect(
        val id: String,
        val name: String,
        val alsoPhone: Boolean = false,
    ) : AlarmOutput
}
