package sh.wickedly.wakever.integrations.lights

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One light backend: the lights and plugs it reports (id to name), and switching one of them. */
internal interface LightBackend {
    /** The prefix of this backend's targets. */
    val id: String

    suspend fun lights(): List<Pair<String, String>>

    suspend fun plugs(): List<Pair<String, String>>

    /**
     * Switches [device] on or off; [brightnessPercent] null leaves the brightness alone, [warm]
     * null the colour.
     */
    suspend fun set(device: String, on: Boolean, brightnessPercent: Int?, warm: Boolean?)
}

/** One HTTP request with an optional JSON [body]; the answer's text, or an exception unless 2xx. */
internal suspend fun httpCall(
    method: String,
    url: String,
    body: String? = null,
    headers: Map<String, String> = emptyMap(),
): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        check(code in 200..299) { "$url: HTTP $code" }
        connection.inputStream.use { it.readBytes().decodeToString() }
    } finally {
        connection.disconnect()
    }
}
