package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What an alarm plays. Stored as a string through [encode] and [decode]. Subclasses have no
 * SerialName, so their fully qualified class names are the serialized type tag.
 */
@Serializable
sealed interface AlarmSound {

    /** The default sound from the settings, or the system alarm sound. */
    @Serializable
    data object Default : AlarmSound

    /** A sound on this device, by content or resource [uri]. */
    @Serializable
    data class Uri(val uri: String) : AlarmSound

    /** An internet radio or audio stream. */
    @Serializable
    data class Stream(val url: String) : AlarmSound

    /** A Spotify track, album or playlist by its Spotify [uri]; [name] is for display. */
    @Serializable
    data class Spotify(
        val uri: String,
        val name: String = "",
        val shuffle: Boolean = false,
    ) : AlarmSound

    /** The stored form; null for [Default]. */
    fun encode(): String? =
        if (this == Default) null else json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Reads [encode]'s form; null, blank or unreadable text gives [Default]. */
        fun decode(text: String?): AlarmSound {
            if (text.isNullOrBlank()) return Default
            return runCatching { json.decodeFromString(serializer(), text) }.getOrDefault(Default)
        }
    }
}
