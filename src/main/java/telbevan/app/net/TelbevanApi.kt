package telbevan.app.net

import telbevan.app.ffi.EnvelopeKdf
import java.util.Base64

/**
 * The password login of the Telbevan API: the two OPAQUE login steps, then the key vault lookup
 * that the login's unlock token opens. Blocking calls.
 */
class TelbevanApi(private val http: Http = Http()) {
    /** The server's KE2, and the state that names this login at the finish. */
    class LoginStarted(val response: ByteArray, val state: String)

    /** The identity the password opened, and the one-time token for its key vault. */
    class LoginFinished(val identity: String, val unlockToken: String)

    /** A key vault entry: one [factor]'s wrap of the identity's key. */
    class VaultEntry(
        val factor: String,
        val blob: String,
        val wrap: String,
        val kdf: EnvelopeKdf,
        val envelopeVersion: Int,
        val identityAddress: String,
        val walletAddress: String,
    )

    fun passwordLoginStart(username: String, request: ByteArray): LoginStarted {
        val body = http.postJson(LOGIN_START_PATH, mapOf("username" to username, "request" to base64(request)))
        return LoginStarted(unbase64(body.requireString("response")), body.requireString("state"))
    }

    fun passwordLoginFinish(state: String, finalization: ByteArray): LoginFinished {
        val body = http.postJson(LOGIN_FINISH_PATH, mapOf("state" to state, "finalization" to base64(finalization)))
        return LoginFinished(body.requireString("identity"), body.requireString("unlock_token"))
    }

    fun keyvaultLookup(identity: String, unlockToken: String): VaultEntry {
        val body = http.postJson(KEYVAULT_LOOKUP_PATH, mapOf("identity" to identity, "unlock_token" to unlockToken))
        val kdf = body.requireObject("kdf")
        return VaultEntry(
            factor = body.requireString("factor"),
            blob = body.requireString("blob"),
            wrap = body.requireString("wrap"),
            kdf = EnvelopeKdf(kdf.requireString("alg"), kdf.requireString("salt"), kdf.requireString("info"), kdf.requireInt("version").toUInt()),
            envelopeVersion = body.requireInt("envelope_version"),
            identityAddress = body.requireString("identity_address"),
            walletAddress = body.requireString("wallet_address"),
        )
    }

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun unbase64(text: String): ByteArray =
        runCatching { Base64.getDecoder().decode(text) }.getOrElse { throw JsonException("the response's bytes are not base64") }

    companion object {
        const val LOGIN_START_PATH = "/login/password/start"
        const val LOGIN_FINISH_PATH = "/login/password/finish"
        const val KEYVAULT_LOOKUP_PATH = "/keyvault/lookup"
    }
}
