package sh.wickedly.wakever.integrations.lights

/** One light backend: the lights and plugs it reports (id to name), and switching one of them. */
internal interface LightBackend {
    /** The prefix of this backend's targets. */
    val id: String

    suspend fun lights(): List<Pair<String, String>>

    suspend fun plugs(): List<Pair<String, String>>

    /** Switches [device] on or off; [brightnessPercent] null leaves the brightness alone. */
    suspend fun set(device: String, on: Boolean, brightnessPercent: Int?)
}
