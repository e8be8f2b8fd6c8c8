package telbevan.app.push

import telbevan.app.ffi.KeyException
import telbevan.app.ffi.SigningKey
import telbevan.app.net.ApiException
import telbevan.app.net.Http
import telbevan.app.net.optionalString

import java.security.NoSuchAlgorithmException

import kotlin.text.Regex

/**
 * The push endpoints of the host: unauthenticated VAPID public-key
 * discovery, and subscribe/unsubscribe with bodies built and signed via
 * [PushSubscription].
 */
class PushApi(private val http: Http = Http()) {
    /** The advertised `vapid_public_key` value, or null when push is
     * unavailable (503) or the value is missing or malformed. */
    @Throws(ApiException.Rejected::class)
    fun vapidPublicKey(): String? {
        return try {
            // A key that fails the shape check yields null, just like a 503.
            http.getJson(VAPID_PATH).optionalString("vapid_public_key")?.takeIf(VAPID::matches)
        } catch (rejected: ApiException.Rejected) {
            // Only 503 means "push unavailable"; every other status propagates.
            if (rejected.status == SERVICE_UNAVAILABLE) return null
            // Rethrown unchanged, so callers still see the original status.
            throw rejected
        }
    }

    @Throws(KeyException::class, NoSuchAlgorithmException::class)
    fun subscribe(
        claim: PushSubscription.Claim,
        key: SigningKey,
    ) {
        // The signature is computed before postJson is called, so a key or algorithm failure sends
        // no request.
        http.postJson(SUBSCRIBE_PATH, PushSubscription.registerBody(claim, key.signMessage(PushSubscription.registrationClaim(claim))))
    }

    @Throws(KeyException::class, NoSuchAlgorithmException::class)
    fun unsubscribe(
        claim: PushSubscription.Claim,
        key: SigningKey,
    ) {
        // Removal signs the claim from removalClaim, not the registration claim, and a signing
        // failure likewise sends nothing.
        http.postJson(REMOVE_PATH, PushSubscription.removeBody(claim, key.signMessage(PushSubscription.removalClaim(claim))))
    }

    companion object {
        const val VAPID_PATH = "/push/vapid-public-key"
        const val SUBSCRIBE_PATH = "/push/subscriptions"
        const val REMOVE_PATH = "/push/subscriptions/remove"

        private const val SERVICE_UNAVAILABLE = 503

        /** Shape check for an advertised VAPID key: base64url characters
         * with optional padding. */
        private val VAPID = Regex("^[A-Za-z0-9_-]{80,100}={0,2}$")
    }
}
