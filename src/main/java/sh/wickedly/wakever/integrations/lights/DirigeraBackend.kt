package sh.wickedly.wakever.integrations.lights

/** The lights and plugs of an IKEA Dirigera hub at [address], paired with [token]. */
internal class DirigeraBackend(
    private val address: String,
    private val token: String,
) : LightBackend {

    override val id: String = "dirigera"

    override suspend fun lights(): List<Pair<String, String>> =
        TODO("lights: the hub's lights from its device list")

    override suspend fun plugs(): List<Pair<String, String>> =
        TODO("lights: the hub's outlets from its device list")

    override suspend fun set(device: String, on: Boolean, brightnessPercent: Int?) {
        TODO("lights: switch a hub device")
    }
}
