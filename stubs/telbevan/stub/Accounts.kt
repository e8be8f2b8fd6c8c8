// Part of the stand-in Telbevan API (see StubServer): password login over OPAQUE, the key vault,
// and identity cards written to the chain in the layouts the app's readers parse.
package telbevan.stub

import telbevan.app.ffi.Base58
import telbevan.app.ffi.deriveKeyLinkAddress
import telbevan.app.net.NetworkConfig
import java.util.Base64

/**
 * - `POST /login/password/start` {username, request: KE1 base64} → {response: KE2 base64, state}
 * - `POST /login/password/finish` {state, finalization: KE3 base64} → {identity, unlock_token}
 * - `POST /keyvault/lookup` {identity, unlock_token} → {factor: "password", blob, wrap,
 *   kdf {alg, salt, info, version}, envelope_version, identity_address, wallet_address}
 * - `POST /keyvault/{identity}/password` {blob, wrap, kdf, envelope_version}, with a session of a
 *   key on the card → {}
 */
internal fun StubServer.accountRoutes() {
    route("POST", "/login/password/start") { call ->
        val identity = identities.values.firstOrNull { it.username == call.string("username") }
        // The record is filed under the card key that registered the password.
        val (key, record) = identity?.members?.firstNotNullOfOrNull { k -> passwordRecords[k]?.let { k to it } }
            ?: throw StubServer.Refused(404, "no password login for this username")
        val (ke2, login) = opaque.respond(record, key.toByteArray(), bytes(call.string("request")))
        val state = token()
        logins[state] = identity.address to login
        mapOf("response" to Base64.getEncoder().encodeToString(ke2), "state" to state)
    }
    route("POST", "/login/password/finish") { call ->
        val (identity, login) = logins.remove(call.string("state")) ?: throw StubServer.Refused(401, "unknown login")
        if (!opaque.finish(login, bytes(call.string("finalization")))) throw StubServer.Refused(401, "wrong password")
        val unlock = token()
        unlockTokens[unlock] = identity
        mapOf("identity" to identity, "unlock_token" to unlock)
    }
    route("POST", "/keyvault/lookup") { call ->
        val address = call.string("identity")
        // An unlock token opens the vault once, and only the identity's that it was issued for.
        if (unlockTokens.remove(call.string("unlock_token")) != address) throw StubServer.Refused(401, "bad unlock token")
        val identity = identities[address] ?: throw StubServer.Refused(404, "no such identity")
        val envelope = identity.envelope ?: throw StubServer.Refused(404, "no password wrap")
        envelope + mapOf("factor" to "password", "identity_address" to identity.address, "wallet_address" to identity.wallet)
    }
    route("POST", "/keyvault/{identity}/password") { call ->
        val session = call.session()
        val identity = identities[call.params.getValue("identity")] ?: throw StubServer.Refused(404, "no such identity")
        if (session.address !in identity.members) throw StubServer.Refused(403, "not a key of this card")
        val kdf = call.body["kdf"] as? Map<*, *> ?: throw StubServer.Refused(400, "no kdf")
        listOf("alg", "salt", "info").forEach { if (kdf[it] !is String) throw StubServer.Refused(400, "no kdf $it") }
        if (kdf["version"] !is Double || call.body["envelope_version"] !is Double) throw StubServer.Refused(400, "no versions")
        identity.envelope = mapOf(
            "blob" to call.string("blob"),
            "wrap" to call.string("wrap"),
            "kdf" to kdf,
            "envelope_version" to call.body["envelope_version"],
        )
        emptyMap()
    }
}

/**
 * A new identity card with [authority] as its one key: the card and the key's link, written to
 * the chain as the vault program keeps them.
 */
fun StubServer.identity(authority: String, username: String? = null): StubServer.Identity {
    val program = NetworkConfig.DEVNET.telbevanVaultProgramId
    val identity = StubServer.Identity(Base58.encode(randomBytes()), Base58.encode(randomBytes()), mutableSetOf(authority))
    identity.username = username
    identities[identity.address] = identity
    chain.accounts[identity.address] = StubChain.Account(program, byteArrayOf(1) + Base58.decode(authority) + byteArrayOf(0, 0))
    chain.accounts[deriveKeyLinkAddress(authority, program)] = StubChain.Account(program, byteArrayOf(2) + Base58.decode(identity.address))
    return identity
}

private fun randomBytes() = ByteArray(32).also(java.security.SecureRandom()::nextBytes)

private fun bytes(base64: String): ByteArray =
    runCatching { Base64.getDecoder().decode(base64) }.getOrElse { throw StubServer.Refused(400, "not base64") }
