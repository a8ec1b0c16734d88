package sh.wickedly.wakever.integrations.lights

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lights behind the user's own address: each switch is a JSON POST of name, on and brightness,
 * with [secret] in the `X-Webhook-Secret` header. It reports [names] as its lights, no plugs.
 */
internal class WebhookBackend(
    private val url: String,
    private val secret: String,
    private val names: List<String>,
) : LightBackend {

    override val id: String = "webhook"

    override suspend fun lights(): List<Pair<String, String>> = names.map { it to it }

    override suspend fun plugs(): List<Pair<String, String>> = emptyList()

    override suspend fun set(device: String, on: Boolean, brightnessPercent: Int?) {
        val body = buildJsonObject {
            put("name", device)
            put("on", on)
            if (brightnessPercent != null) put("brightness", brightnessPercent)
        }.toString()
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                if (secret.isNotEmpty()) connection.setRequestProperty("X-Webhook-Secret", secret)
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                check(code in 200..299) { "webhook: HTTP $code" }
            } finally {
                connection.disconnect()
            }
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
