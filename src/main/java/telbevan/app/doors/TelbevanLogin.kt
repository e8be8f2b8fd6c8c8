package telbevan.app.doors

import telbevan.app.ffi.EnvelopeException
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.openPasswordEnvelope
import telbevan.app.ffi.startPasswordLogin
import telbevan.app.net.TelbevanApi

/**
 * The password login door, composed: the login exchange, the key vault lookup and the envelope
 * open, made into the one thing a caller means by "log in" — a signing key and the wallet it
 * belongs to.
 */
class TelbevanLogin(private val api: TelbevanApi = TelbevanApi()) {

    /**
     * @param username a wallet username.
     * @param password which the player typed.
     * @return the signing key and the addresses it belongs to.
     * @throws EnvelopeException.Malformed when the key vault returns another factor's wrap.
     */
    fun signIn(username: String, password: String): Result {
        val started = startPasswordLogin(password)
        val (handshake, finished) = started.login.use { login ->
            val start = api.passwordLoginStart(username, started.request)
            // The FFI takes a direct buffer, so the server's bytes are copied into one.
            val handshake = login.finish(directBuffer(start.response))
            // login is closed when this block exits, thrown or not; only the handshake and the
            // finish response leave it.
            handshake to api.passwordLoginFinish(start.state, handshake.finalization)
        }

        // The export key is closed on every path out, a failed open included.
        return handshake.exportKey.use { exportKey ->
            val box = api.keyvaultLookup(finished.identity, finished.unlockToken)

            // Checked before the envelope open, so the export key is never used on another
            // factor's record.
            if (box.factor != PASSWORD_FACTOR) {
                // A wrap of another factor cannot open at this door.
                throw EnvelopeException.Malformed(
                    "the key vault returned a '${box.factor}' wrap for the password door",
                )
            }

            // If this throws, use still closes the export key and no key leaves the method.
            val payload = openPasswordEnvelope(
                record = box.blob,
                clientHidden = box.wrap,
                kdf = box.kdf,
                envelopeVersion = box.envelopeVersion.toUInt(),
                exportKey = exportKey,
                identity = box.identityAddress,
            )
            // Only the signing key is kept; the data key is closed at once.
            payload.dek.close()
            // payload.key is not closed here; closing it is left to whoever holds the Result.
            Result(
                key = payload.key,
                identityAddress = box.identityAddress,
                walletAddress = box.walletAddress,
            )
        }
    }

    /**
     * Everything a signed-in session reduces to after the door.
     */
    class Result(val key: SigningKey, val identityAddress: String, val walletAddress: String)

    private companion object {
        /** The `factor` value that names a password wrap on the vault wire. */
        const val PASSWORD_FACTOR = "password"
    }
}
