package sh.wickedly.wakever.integrations.spotify

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.activity.ComponentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import sh.wickedly.wakever.model.AlarmSound

/**
 * The Spotify link: the account's tokens in private, device-protected prefs. [linked] tells
 * whether an account is linked; [credentialsJson] and [restoreCredentials] carry the tokens to
 * and from the cloud vault.
 */
class Spotify(app: Context) {

    /** Device-protected, so an alarm after a reboot can still play before the first unlock. */
    private val prefs: SharedPreferences by lazy {
        app.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _linked = MutableStateFlow(false)
    val linked: StateFlow<Boolean> = _linked

    init {
        // The prefs are read off the calling thread; until then the account counts as not linked.
        scope.launch {
            runCatching { _linked.value = read() != null }
                .onFailure { Log.w(TAG, "spotify prefs lezen mislukt", it) }
        }
    }

    /** The stored tokens as JSON, or null when no account is linked. */
    fun credentialsJson(): String? =
        read()?.let { json.encodeToString(Credentials.serializer(), it) }

    /** Replaces the stored tokens with [json] (from [credentialsJson]); null or unreadable unlinks. */
    fun restoreCredentials(json: String?) {
        val credentials = json?.let {
            runCatching { Spotify.json.decodeFromString(Credentials.serializer(), it) }.getOrNull()
        }
        if (credentials == null) unlink() else write(credentials)
    }

    /** Starts linking an account from [activity]; [linked] turns true once the tokens are in. */
    fun link(activity: ComponentActivity) {
        TODO("Spotify: linking through the accounts sign-in flow")
    }

    /** Forgets the linked account. */
    fun unlink() {
        prefs.edit().remove(KEY_CREDENTIALS).apply()
        _linked.value = false
    }

    /**
     * The sound for a pasted Spotify link (`https://open.spotify.com/playlist/…` or a
     * `spotify:playlist:…` URI), or null when [text] is no track, album or playlist link.
     */
    fun parseLink(text: String): AlarmSound.Spotify? {
        val trimmed = text.trim()
        val match = WEB_LINK.find(trimmed) ?: URI_LINK.matchEntire(trimmed) ?: return null
        val (kind, id) = match.destructured
        return AlarmSound.Spotify(uri = "spotify:$kind:$id")
    }

    private fun read(): Credentials? = prefs.getString(KEY_CREDENTIALS, null)?.let {
        runCatching { json.decodeFromString(Credentials.serializer(), it) }.getOrNull()
    }?.takeIf { it.refreshToken.isNotEmpty() }

    private fun write(credentials: Credentials) {
        prefs.edit().putString(KEY_CREDENTIALS, json.encodeToString(Credentials.serializer(), credentials)).apply()
        _linked.value = credentials.refreshToken.isNotEmpty()
    }

    /** The account's tokens; [expiresAtMs] is when [accessToken] runs out. */
    @Serializable
    private data class Credentials(
        val accessToken: String = "",
        val refreshToken: String = "",
        val expiresAtMs: Long = 0L,
    )

    private companion object {
        const val TAG = "Spotify"
        const val PREFS = "spotify"
        const val KEY_CREDENTIALS = "credentials"
        val json = Json { ignoreUnknownKeys = true }
        val WEB_LINK = Regex("""open\.spotify\.com/(?:intl-[a-z-]+/)?(track|album|playlist)/([A-Za-z0-9]+)""")
        val URI_LINK = Regex("""spotify:(track|album|playlist):([A-Za-z0-9]+)""")
    }
}
