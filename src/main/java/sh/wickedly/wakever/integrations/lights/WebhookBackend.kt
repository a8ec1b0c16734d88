package sh.wickedly.wakever.integrations.lights

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lights behind the user's own address: each switch is a JSON POST of name, on, brightness and
 * warm, with [secret] in the `X-Webhook-Secret` header. It reports [names] as its lights, no plugs.
 */
internal class WebhookBackend(
    private val url: String,
    private val secret: String,
    private val names: List<String>,
) : LightBackend {

    override val id: String = "webhook"

    override suspend fun lights(): List<Pair<String, String>> = names.map { it to it }

    override suspend fun plugs(): List<Pair<String, String>> = emptyList()

    override suspend fun set(device: String, on: Boolean, brightnessPercent: Int?, warm: Boolean?) {
        val body = buildJsonObject {
            put("name", device)
            put("on", on)
            if (brightnessPercent != null) put("brightness", brightnessPercent)
            if (warm != null) put("warm", warm)
        }.toString()
        httpCall("POST", url, body, if (secret.isEmpty()) emptyMap() else mapOf("X-Webhook-Secret" to secret))
    }
}
