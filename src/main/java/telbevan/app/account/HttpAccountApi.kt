/*
 * Sends a password envelope for an identity to the key vault endpoint, flattened into a nested map
 * and posted with the session cookie through Http.
 */
package telbevan.app.account

import telbevan.app.ffi.PasswordEnvelope
import telbevan.app.net.Http

/** [AccountApi] over the Telbevan API; the stored envelope is what the key vault lookup returns. */
class HttpAccountApi(private val http: Http = Http()) : AccountApi {
    override fun storePasswordEnvelope(identity: String, envelope: PasswordEnvelope, cookie: String) {
        // The kdf fields nest under their own key, and both version values are converted to Int
        // with toInt().
        http.postJsonWithSession(
            "/keyvault/$identity/password",
            mapOf(
                "blob" to envelope.blob,
                "wrap" to envelope.wrap,
                "kdf" to mapOf(
                    "alg" to envelope.kdf.alg,
                    "salt" to envelope.kdf.salt,
                    "info" to envelope.kdf.info,
                    "version" to envelope.kdf.version.toInt(),
                ),
                "envelope_version" to envelope.envelopeVersion.toInt(),
            ),
            cookie,
        )
    }
}
