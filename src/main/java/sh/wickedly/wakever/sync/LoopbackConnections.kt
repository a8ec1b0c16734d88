package sh.wickedly.wakever.sync

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * AppAuth's connections: https as AppAuth makes them, and plain http only to an issuer on this
 * machine (127.0.0.1, localhost), such as the stand-in issuer a setting points sign-in at.
 */
internal object LoopbackConnections : ConnectionBuilder {
    fun isLoopback(uri: Uri) = uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost")

    override fun openConnection(uri: Uri): HttpURLConnection =
        if (isLoopback(uri)) URL(uri.toString()).openConnection() as HttpURLConnection
        else DefaultConnectionBuilder.INSTANCE.openConnection(uri)
}
