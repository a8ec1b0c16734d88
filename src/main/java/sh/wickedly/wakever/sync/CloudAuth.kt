/*
 * Runs an OpenID Connect sign-in through AppAuth and keeps the resulting AuthState as JSON in
 * device-protected SharedPreferences, which Android makes readable before the user first unlocks
 * the device. The caller launches the intent from loginIntent and passes the returned Intent to
 * handleResult, which exchanges the code for tokens and stores the state and a display name.
 * accessToken reloads the stored state on every call, refreshes tokens when needed and writes the
 * state back. signedIn and account mirror what is stored, and signOut clears both but keeps
 * lastSub.
 */
package sh.wickedly.wakever.sync

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import sh.wickedly.wakever.Endpoints

/** OIDC tegen Zitadel: state opgeslagen in device-protected prefs, tokens via AppAuth. */
class CloudAuth(context: Context) {

    private val app = context.applicationContext
    private val prefs: SharedPreferences =
        app.createDeviceProtectedStorageContext()
            .getSharedPreferences("cloud_auth", Context.MODE_PRIVATE)
    /**
     * Built lazily, so the issuer is first read when a token exchange or refresh needs the
     * service; the HTTPS check is skipped only when LoopbackConnections.isLoopback accepts the
     * issuer URI.
     */
    private val service: AuthorizationService by lazy {
        AuthorizationService(app, AppAuthConfiguration.Builder().setConnectionBuilder(LoopbackConnections)
            .setSkipIssuerHttpsCheck(LoopbackConnections.isLoopback(Uri.parse(issuer()))).build())
    }
    /**
     * Read through Endpoints on each call rather than cached, so loginIntent always uses the
     * current value.
     */
    private fun issuer() = Endpoints.url(app, "oidc_issuer", "https://id.example")
    private fun clientId() = Endpoints.url(app, "oidc_client_id", "YOUR_OIDC_CLIENT_ID")

    /** Echte Zitadel-app gekoppeld? */
    val available: Boolean =
        clientId().isNotBlank() &&
            issuer().isNotBlank() &&
            "https://cloud.example".isNotBlank()

    /**
     * With no stored state, or state that fails to deserialize, read() returns a fresh AuthState,
     * so this starts as false.
     */
    private val _signedIn = MutableStateFlow(read().isAuthorized)
    val signedIn: StateFlow<Boolean> = _signedIn

    private val _account = MutableStateFlow(prefs.getString(KEY_NAME, null))
    val account: StateFlow<String?> = _account

    /** De server-`sub` waarmee de lokale data voor het laatst aan elkaar gekoppeld is. */
    var lastSub: String?
        get() = prefs.getString(KEY_SUB, null)
        set(sub) {
            // Passing null to putString removes the key, so setting null clears the stored sub.
            prefs.edit().putString(KEY_SUB, sub).apply()
        }

    private fun read(): AuthState {
        val raw = prefs.getString(KEY_STATE, null)
        // A corrupt JSON entry reads as signed out instead of throwing.
        return raw?.let { runCatching { AuthState.jsonDeserialize(it) }.getOrNull() } ?: AuthState()
    }

    private fun write(state: AuthState) {
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply()
        // Every persisted state also updates signedIn, so observers see exactly what was last
        // saved.
        _signedIn.value = state.isAuthorized
    }

    /** Start het inlogscherm. */
    suspend fun loginIntent(): Intent {
        // Turns the callback-based discovery fetch into a suspension; when neither a configuration
        // nor an exception arrives, it fails with IllegalStateException.
        val config = suspendCancellableCoroutine<AuthorizationServiceConfiguration> { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(issuer()),
                { cfg, ex ->
                    if (cfg != null) cont.resume(cfg)
                    else cont.resumeWithException(ex ?: IllegalStateException("Zitadel niet bereikbaar"))
                },
                LoopbackConnections,
            )
        }
        // Authorization-code request, to which AppAuth adds PKCE by default; offline_access in the
        // scope asks for the refresh token that accessToken relies on.
        val request = AuthorizationRequest.Builder(
            config,
            clientId(),
            "code",
            Uri.parse(REDIRECT),
        ).setScope(
            "openid profile email offline_access urn:zitadel:iam:org:project:id:YOUR_PROJECT_ID:aud urn:zitadel:iam:org:projects:roles",
        ).build()
        return service.getAuthorizationRequestIntent(request)
    }

    /** Verwerkt de terugkeer uit de browser: code → tokens. Geeft null bij succes. */
    suspend fun handleResult(data: Intent?): String? {
        // Contract: null means success, and any string is a message for the user.
        if (data == null) return "Aanmelden afgebroken"
        val resp = AuthorizationResponse.fromIntent(data)
        val ex = AuthorizationException.fromIntent(data)
        // Only a missing response counts as failure here; the error description is preferred, then
        // the error code.
        if (resp == null) return ex?.errorDescription ?: ex?.error ?: "Aanmelden afgebroken"
        val state = AuthState(resp, ex)
        return try {
            val tokens = suspendCancellableCoroutine<TokenResponse> { cont ->
                service.performTokenRequest(resp.createTokenExchangeRequest()) { tr, e ->
                    when {
                        tr != null -> cont.resume(tr)
                        else -> cont.resumeWithException(e ?: IllegalStateException("Geen token ontvangen"))
                    }
                }
            }
            // The state is updated before write(), so the stored JSON holds the tokens and
            // signedIn turns true.
            state.update(tokens, null)
            write(state)
            // Naam voor de UI: profielnaam of e-mail uit de id-token claims.
            val claims = state.parsedIdToken?.additionalClaims
            // Falls back from preferred_username to email; if the token has neither claim, null is
            // stored and the old name is cleared.
            val name = claims?.get("preferred_username")?.toString()
                ?: claims?.get("email")?.toString()
            _account.value = name
            prefs.edit().putString(KEY_NAME, name).apply()
            null
        } catch (e: Exception) {
            // Token exchange failures come back as a message rather than an exception.
            e.message ?: "Aanmelden mislukt"
        }
    }

    /**
     * Eigen identiteit: de `sub`-claim van de id-token. Geen userinfo-verzoek, dus
     * geen refresh nodig; de id-token is al afgeleverd toen je inlogde.
     */
    fun currentSub(): String? = read().parsedIdToken?.subject

    /**
     * Een geldig access-token, indien nodig ververst (offline_access). Faalt met
     * [SyncAuthException] als er niet/niet meer geldig ingelogd is.
     */
    suspend fun accessToken(): String {
        // Reloaded from prefs on every call, so a signOut made in the meantime takes effect
        // immediately.
        val state = read()
        if (!state.isAuthorized) {
            throw SyncAuthException("niet aangemeld")
        }
        // write(state) runs before the branch, so refreshed tokens are saved on success and the
        // updated state is saved on failure.
        return suspendCancellableCoroutine { cont ->
            state.performActionWithFreshTokens(service) { token, _, ex ->
                write(state)
                // invalid_grant during a refresh becomes SyncAuthException (log in again), while a
                // network error passes through unchanged, so callers can tell a dead session from
                // a temporary failure.
                when {
                    token != null -> cont.resume(token)
                    // Een autorisatiefout, of een token-fout die de refresh-token afwijst,
                    // betekent: opnieuw inloggen.
                    ex != null &&
                        (ex.type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR ||
                            (ex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR &&
                                ex.code in AUTH_REQUIRED_TOKEN_ERRORS)) ->
                        cont.resumeWithException(
                            SyncAuthException(ex.errorDescription ?: "sessie verlopen: opnieuw aanmelden"),
                        )
                    else -> cont.resumeWithException(ex ?: IllegalStateException("geen token"))
                }
            }
        }
    }

    fun signOut() {
        // Clears local storage only and sends no request to the issuer.
        prefs.edit().remove(KEY_STATE).remove(KEY_NAME).apply()
        _signedIn.value = false
        _account.value = null
        // `lastSub` blijft bewaard bij uitloggen.
    }

    private companion object {
        /**
         * Must match the redirect URI registered for the client, or the authorization response
         * never returns to the app.
         */
        const val REDIRECT = "sh.wickedly.wakever:/oauth2redirect"
        const val KEY_STATE = "state"
        const val KEY_NAME = "name"
        const val KEY_SUB = "sub"

        /** Token-fouten bij het verversen die betekenen dat opnieuw inloggen nodig is. */
        val AUTH_REQUIRED_TOKEN_ERRORS =
            setOf(
                AuthorizationException.TokenRequestErrors.INVALID_GRANT.code,
                AuthorizationException.TokenRequestErrors.INVALID_CLIENT.code,
                AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT.code,
            )
    }
}
