package sh.wickedly.wakever

import android.content.Context

/**
 * Server addresses the app talks to. Each defaults to the address given in the code; a value
 * stored under its key in the "endpoints" preferences replaces it, so a test or a developer can
 * point the app at servers on this machine.
 */
object Endpoints {
    fun url(context: Context, key: String, default: String): String =
        context.getSharedPreferences("endpoints", Context.MODE_PRIVATE).getString(key, null) ?: default
}
