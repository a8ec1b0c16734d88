package sh.wickedly.wakever.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * De HTTP-kant van de sync-API, met de standaard `HttpURLConnection`.
 * De Bearer-token wordt per verzoek opgevraagd via `token`.
 */
class HttpSyncApi(
    baseUrl: String,
    private val token: suspend () -> String,
) : SyncApi {

    private val base = baseUrl.trimEnd('/')

    override suspend fun changes(since: Long, limit: Int): ChangesResponse =
        syncJson.decodeFromString(call("GET", "/v1/changes?since=$since&limit=$limit", null))

    override suspend fun push(deviceId: String, items: List<PushItem>): List<PushResult> {
        val response = call("POST", "/v1/push", syncJson.encodeToString(PushBody(deviceId, items)))
        return syncJson.decodeFromString<PushReply>(response).results
    }

    /** Wat de server momenteel als sleutelinformatie kent, of `null` bij een 404. */
    suspend fun keyInfo(): KeyInfo? =
        try {
            syncJson.decodeFromString(call("GET", "/v1/keyinfo", null))
        } catch (e: SyncHttpException) {
            if (e.status == 404) null else throw e
        }

    /**
     * Probeert de sleutel te registreren: geeft `true` bij succes, `false` bij een
     * 409 van de server, en werpt anders een fout.
     */
    suspend fun setKeyInfo(info: KeyInfo): Boolean =
        try {
            call("PUT", "/v1/keyinfo", syncJson.encodeToString(info))
            true
        } catch (e: SyncHttpException) {
            if (e.status == 409) false else throw e
        }

    /** Verwijdert de sleutel-registratie op de server. */
    suspend fun resetKeyInfo() {
        call("DELETE", "/v1/keyinfo", null)
    }

    /** Voert een verzoek uit en geeft de body als tekst terug; gooit bij een niet-2xx-status. */
    private suspend fun call(method: String, path: String, body: String?): String {
        // The token is fetched on the caller's dispatcher before switching to IO, and again for
        // every request, so a renewed token takes effect on the next call.
        val bearer = token()
        return withContext(Dispatchers.IO) {
            val connection = (URL(base + path).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Authorization", "Bearer $bearer")
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // `errorStream` can be null when an error reply has no body, so the body falls
                // back to an empty string.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val replyBody = stream?.use { it.readBytes().decodeToString() }.orEmpty()
                if (status !in 200..299) {
                    // A 401 is raised as its own exception type, not as a status, so the 404 and
                    // 409 checks in the key-info methods never see it.
                    if (status == 401) throw SyncAuthException(errorText(replyBody, "niet aangemeld"))
                    throw SyncHttpException(status, errorText(replyBody, "HTTP $status"))
                }
                replyBody
            } finally {
                // Runs on every path, including the thrown status errors.
                connection.disconnect()
            }
        }
    }

    /** Pakt het `error`-veld uit een `{ "error": "…" }`-antwoord, of `fallback` als dat ontbreekt of leeg is. */
    private fun errorText(body: String, fallback: String): String =
        Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)?.takeIf { it.isNotBlank() } ?: fallback

    @Serializable
    private class PushBody(val deviceId: String, val items: List<PushItem>)

    @Serializable
    private class PushReply(val results: List<PushResult>)
}
