package sh.wickedly.wakever.integrations.spotify

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

import sh.wickedly.wakever.Endpoints
import sh.wickedly.wakever.R
import sh.wickedly.wakever.model.AlarmSound

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The Spotify link: the account's tokens in private, device-protected prefs. [linked] tells
 * whether an account is linked; [credentialsJson] and [restoreCredentials] carry the tokens to
 * and from the cloud vault.
 */
class Spotify(private val app: Context) {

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

    /**
     * Starts linking an account from [activity]: sign-in in the browser (authorization code with
     * PKCE), whose redirect [finishLink] takes; [linked] turns true once the tokens are in.
     */
    fun link(activity: ComponentActivity) {
        val verifier = random()
        val state = random()
        prefs.edit().putString(KEY_VERIFIER, verifier).putString(KEY_STATE, state).apply()
        val challenge = base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val uri = Uri.parse(accounts() + "/authorize?client_id=$CLIENT_ID&response_type=code&redirect_uri=${Uri.encode(REDIRECT)}" +
            "&code_challenge_method=S256&code_challenge=$challenge&state=$state&scope=${Uri.encode(SCOPES)}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /** Trades the sign-in redirect [uri]'s code for the tokens; says so when that fails. */
    fun finishLink(uri: Uri) {
        scope.launch {
            runCatching {
                check(uri.getQueryParameter("state") == prefs.getString(KEY_STATE, null)) { "state klopt niet" }
                val code = uri.getQueryParameter("code") ?: error(uri.getQueryParameter("error") ?: "geen code")
                val verifier = prefs.getString(KEY_VERIFIER, null) ?: error("geen verifier")
                write(token("authorization_code&code=${Uri.encode(code)}&redirect_uri=${Uri.encode(REDIRECT)}&code_verifier=$verifier", ""))
                prefs.edit().remove(KEY_VERIFIER).remove(KEY_STATE).apply()
            }.onFailure {
                Log.w(TAG, "koppelen mislukt", it)
                withContext(Dispatchers.Main) { Toast.makeText(app, R.string.spotify_link_failed, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** Calls the Web API at [path] (e.g. `/me/player`), the token renewed first when run out; the body or null. */
    suspend fun api(method: String, path: String, body: String? = null): String? = withContext(Dispatchers.IO) {
        var credentials = read() ?: error("Spotify niet gekoppeld")
        if (System.currentTimeMillis() >= credentials.expiresAtMs) {
            credentials = token("refresh_token&refresh_token=${Uri.encode(credentials.refreshToken)}", credentials.refreshToken)
            write(credentials)
        }
        http(method, Endpoints.url(app, "spotify_api", API) + path, body, "Bearer ${credentials.accessToken}")
    }

    /** The name of the track, album or playlist [uri] (`spotify:<kind>:<id>`), or null. */
    suspend fun name(uri: String): String? = runCatching {
        val (_, kind, id) = uri.split(':')
        JSONObject(api("GET", "/${kind}s/$id")!!).getString("name")
    }.getOrNull()

    /** Tokens for a [grant]; a reply without a refresh token keeps [refreshToken]. */
    private fun token(grant: String, refreshToken: String): Credentials {
        val form = "grant_type=$grant&client_id=$CLIENT_ID"
        val reply = JSONObject(http("POST", accounts() + "/api/token", form)!!)
        return Credentials(
            accessToken = reply.getString("access_token"),
            refreshToken = reply.optString("refresh_token").ifEmpty { refreshToken },
            // A minute early, so it never runs out on the way.
            expiresAtMs = System.currentTimeMillis() + (reply.getLong("expires_in") - 60) * 1000,
        )
    }

    /** A POST sends a form, any other body is JSON. */
    private fun http(method: String, url: String, body: String?, auth: String? = null): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            auth?.let { conn.setRequestProperty("Authorization", it) }
            // Every PUT gets a body, even empty, so it has a length.
            if (body != null || method == "PUT") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", if (method == "POST") "application/x-www-form-urlencoded" else "application/json")
                conn.outputStream.use { it.write(body.orEmpty().toByteArray()) }
            }
            val code = conn.responseCode
            check(code < 400) { "$method ${conn.url.path}: $code" }
            return conn.inputStream.bufferedReader().readText().ifEmpty { null }
        } finally {
            conn.disconnect()
        }
    }

    private fun accounts() = Endpoints.url(app, "spotify_accounts", ACCOUNTS)

    private fun random() = base64(ByteArray(48).also { SecureRandom().nextBytes(it) })

    private fun base64(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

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
        const val KEY_VERIFIER = "verifier"
        const val KEY_STATE = "state"
        const val ACCOUNTS = "https://accounts.spotify.com"
        const val API = "https://api.spotify.com/v1"
        /** The app's id at the accounts server: register the app there and put its id here. */
        const val CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID"
        const val REDIRECT = "wakever://spotify-callback"
        const val SCOPES = "user-read-playback-state user-modify-playback-state playlist-read-private"
        val json = Json { ignoreUnknownKeys = true }
        val WEB_LINK = Regex("""open\.spotify\.com/(?:intl-[a-z-]+/)?(track|album|playlist)/([A-Za-z0-9]+)""")
        val URI_LINK = Regex("""spotify:(track|album|playlist):([A-Za-z0-9]+)""")
    }
}
