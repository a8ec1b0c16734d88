package sh.wickedly.wakever.integrations.spotify

import android.app.Activity
import android.os.Bundle

import sh.wickedly.wakever.container

/** Receives the accounts sign-in redirect (wakever://spotify-callback) and hands it to [Spotify]. */
class SpotifyRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.data?.let { container.spotify.finishLink(it) }
        finish()
    }
}
