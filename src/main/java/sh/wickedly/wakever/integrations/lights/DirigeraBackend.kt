package sh.wickedly.wakever.integrations.lights

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The lights and plugs of an IKEA Dirigera hub at [address], paired with [token]: GET /devices
 * lists them (id, name, type "light" or "outlet"), PUT /devices/{id} switches one.
 */
internal class DirigeraBackend(
    private val address: String,
    private val token: String,
) : LightBackend {

    override val id: String = "dirigera"

    override suspend fun lights(): List<Pair<String, String>> = devices("light")

    override suspend fun plugs(): List<Pair<String, String>> = devices("outlet")

    override suspend fun set(device: String, on: Boolean, brightnessPercent: Int?, warm: Boolean?) {
        val body = buildJsonObject {
            put("on", on)
            if (brightnessPercent != null) put("brightness", brightnessPercent)
            if (warm != null) put("warm", warm)
        }.toString()
        httpCall("PUT", "${base(address)}/devices/$device", body, auth())
    }

    private suspend fun devices(type: String): List<Pair<String, String>> =
        Json.parseToJsonElement(httpCall("GET", "${base(address)}/devices", headers = auth())).jsonArray
            .map { it.jsonObject }
            .filter { it.text("type") == type }
            .map { it.text("id") to it.text("name") }

    private fun auth() = mapOf("Authorization" to "Bearer $token")

    companion object {
        /** A token from the hub at [address]; the hub refuses until its action button was pressed. */
        suspend fun pair(address: String): String =
            Json.parseToJsonElement(httpCall("POST", "${base(address)}/pair", "{}")).jsonObject.text("token")

        /** The address as typed (host or host:port) gets http://. */
        private fun base(address: String) = if ("://" in address) address.trimEnd('/') else "http://$address"

        private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
    }
}
