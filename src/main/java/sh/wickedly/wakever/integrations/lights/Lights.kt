package sh.wickedly.wakever.integrations.lights

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import sh.wickedly.wakever.alarm.prepare.LightController
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.LightPlan
import sh.wickedly.wakever.sync.IntegrationVault

/**
 * The local-network light controller over the configured backends (a Dirigera hub, a webhook).
 * Lights and plugs are named `backend:device`, as a [LightPlan]'s targets and a Bluetooth output's
 * plug store them. The hub's address and token are kept in the [vault] while it is unlocked, else in
 * this device's lights preferences.
 */
class Lights(app: Context) : LightController {

    /** Device-protected, so a sunrise after a reboot still works before the first unlock. */
    private val prefs: SharedPreferences by lazy {
        app.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The cloud vault, handed over by the container. */
    var vault: IntegrationVault? = null

    /** Running sunrises by alarm id. */
    private val sunrises = ConcurrentHashMap<Long, Job>()

    /**
     * The provider object for [id], handed an Activity by MainActivity. The Google Home SDK is not
     * part of this build, so there is none.
     */
    fun provider(id: String): Any? = null

    /** The lights the configured backends report, id to name; empty when none is configured. */
    suspend fun lights(): List<Pair<String, String>> = collect { it.lights() }

    /** The plugs the configured backends report, id to name; empty when none is configured. */
    suspend fun plugs(): List<Pair<String, String>> = collect { it.plugs() }

    override suspend fun plugOn(alarm: Alarm) {
        val plug = (alarm.extras.output as? AlarmOutput.Bluetooth)?.plug ?: return
        set(plug, on = true, brightnessPercent = null)
    }

    override suspend fun sunrise(alarm: Alarm, minutes: Int) {
        val plan = alarm.extras.light ?: return
        sunrises.remove(alarm.id)?.cancel()
        // Steps of a minute from 1 % up to the plan's brightness; the ramp outlives this call.
        sunrises[alarm.id] = scope.launch {
            val steps = minutes.coerceAtLeast(1)
            for (step in 0..steps) {
                val percent = (1 + (plan.brightnessPercent - 1) * step / steps).coerceIn(1, 100)
                plan.targets.forEach { set(it, on = true, brightnessPercent = percent, warm = plan.warm) }
                if (step < steps) delay(60_000L)
            }
        }
    }

    override suspend fun complete(alarm: Alarm) {
        val plan = alarm.extras.light ?: return
        sunrises.remove(alarm.id)?.cancel()
        plan.targets.forEach { set(it, on = true, brightnessPercent = plan.brightnessPercent, warm = plan.warm) }
    }

    override suspend fun cancel(alarm: Alarm) {
        // Only a sunrise that was started is undone; lights the user switched on stay on.
        val job = sunrises.remove(alarm.id) ?: return
        job.cancel()
        alarm.extras.light?.targets?.forEach { set(it, on = false, brightnessPercent = null) }
    }

    /** The paired hub's address, or null. */
    suspend fun hubAddress(): String? = hub()?.first

    /**
     * Pairs the hub at [address]: asks it for a token each second for a minute, while the user
     * presses its action button. False when no token came.
     */
    suspend fun pairHub(address: String): Boolean = withContext(Dispatchers.IO) {
        repeat(60) {
            val token = runCatching { DirigeraBackend.pair(address) }.getOrNull()
            if (token != null) {
                saveHub(address, token)
                return@withContext true
            }
            delay(1_000L)
        }
        false
    }

    /** Forgets the hub. */
    suspend fun unpairHub() = saveHub(null, null)

    /** The webhook's URL, secret and names as saved. */
    fun webhook(): Triple<String, String, String> = Triple(
        prefs.getString(KEY_WEBHOOK_URL, null).orEmpty(),
        prefs.getString(KEY_WEBHOOK_SECRET, null).orEmpty(),
        prefs.getString(KEY_WEBHOOK_NAMES, null).orEmpty(),
    )

    fun saveWebhook(url: String, secret: String, names: String) {
        prefs.edit().putString(KEY_WEBHOOK_URL, url.trim()).putString(KEY_WEBHOOK_SECRET, secret)
            .putString(KEY_WEBHOOK_NAMES, names).apply()
    }

    /** Sends one switch for a light named "test" to [url] with [secret]; the failure, if any. */
    suspend fun testWebhook(url: String, secret: String): Result<Unit> =
        runCatching { WebhookBackend(url.trim(), secret, emptyList()).set("test", true, null, null) }

    /** Switches the light or plug [target] (`backend:device`); failures are logged. */
    suspend fun set(target: String, on: Boolean, brightnessPercent: Int? = null, warm: Boolean? = null) {
        val backendId = target.substringBefore(':')
        val device = target.substringAfter(':')
        val backend = backends().firstOrNull { it.id == backendId }
        if (backend == null) {
            Log.w(TAG, "geen backend voor $target")
            return
        }
        runCatching { backend.set(device, on, brightnessPercent, warm) }
            .onFailure { Log.w(TAG, "$target schakelen mislukt", it) }
    }

    private suspend fun collect(
        read: suspend (LightBackend) -> List<Pair<String, String>>,
    ): List<Pair<String, String>> = backends().flatMap { backend ->
        runCatching { read(backend) }
            .onFailure { Log.w(TAG, "${backend.id}: lijst ophalen mislukt", it) }
            .getOrDefault(emptyList())
            .map { (id, name) -> "${backend.id}:$id" to name }
    }

    /** The backends that have their settings. */
    private suspend fun backends(): List<LightBackend> = withContext(Dispatchers.IO) {
        buildList {
            hub()?.let { (address, token) -> add(DirigeraBackend(address, token)) }
            val url = prefs.getString(KEY_WEBHOOK_URL, null)
            if (!url.isNullOrBlank()) {
                add(
                    WebhookBackend(
                        url = url,
                        secret = prefs.getString(KEY_WEBHOOK_SECRET, null).orEmpty(),
                        names = prefs.getString(KEY_WEBHOOK_NAMES, null).orEmpty()
                            .split(',').map { it.trim() }.filter { it.isNotEmpty() },
                    ),
                )
            }
        }
    }

    /** Address and token of the paired hub, from the preferences or else the vault. */
    private suspend fun hub(): Pair<String, String>? {
        val address = prefs.getString(KEY_DIRIGERA_ADDRESS, null)
        val token = prefs.getString(KEY_DIRIGERA_TOKEN, null)
        if (address != null && token != null) return address to token
        val saved = runCatching { vault?.read(VAULT_ID) }.getOrNull() ?: return null
        val json = Json.parseToJsonElement(saved).jsonObject
        return json.getValue("address").jsonPrimitive.content to json.getValue("token").jsonPrimitive.content
    }

    /** Keeps the hub in the vault when it is unlocked, else in the preferences; nulls forget it. */
    private suspend fun saveHub(address: String?, token: String?) {
        val vault = vault?.takeIf { it.isUnlocked() }
        val json = if (address == null || token == null) null else buildJsonObject {
            put("address", address)
            put("token", token)
        }.toString()
        vault?.write(VAULT_ID, json)
        val local = vault == null && json != null
        prefs.edit().putString(KEY_DIRIGERA_ADDRESS, address.takeIf { local })
            .putString(KEY_DIRIGERA_TOKEN, token.takeIf { local }).commit()
    }

    private companion object {
        const val TAG = "Lights"
        const val PREFS = "lights"
        const val KEY_DIRIGERA_ADDRESS = "dirigera_address"
        const val KEY_DIRIGERA_TOKEN = "dirigera_token"
        const val KEY_WEBHOOK_URL = "webhook_url"
        const val KEY_WEBHOOK_SECRET = "webhook_secret"
        const val KEY_WEBHOOK_NAMES = "webhook_names"
        const val VAULT_ID = "dirigera"
    }
}
