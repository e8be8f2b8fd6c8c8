// Stand-in: the server half of OPAQUE for the stand-in Telbevan API, which no registry serves. It
// answers the app's own client (telbevan.app.ffi, RFC 9807 OPAQUE-3DH on P256-SHA256 with the
// identity KSF and no identities) with the primitives that package holds.
package telbevan.stub

import telbevan.app.ffi.Opaque
import telbevan.app.ffi.expand
import telbevan.app.ffi.hmac
import telbevan.app.ffi.random
import telbevan.app.ffi.sha256
import java.security.MessageDigest

/**
 * One server's OPAQUE keys. A record is the client's registration upload, stored as sent: client
 * public key (33 bytes), masking key (32), envelope (64). The credential identifier is what the
 * server files the record under (the address at registration, the same address at login).
 */
class OpaqueServer(private val oprfSeed: ByteArray = random(32), keySeed: ByteArray = random(32)) {
    private val key = Opaque.dhKeyPair(keySeed)

    /** A login waiting for KE3; [sessionKey] is the shared key once [finish] accepts. */
    class Login internal constructor(internal val expectedMac: ByteArray, val sessionKey: ByteArray)

    /** The registration response to the client's blinded request. */
    fun registrationResponse(request: ByteArray, credentialId: ByteArray): ByteArray =
        Opaque.evaluate(Opaque.oprfKey(oprfSeed, credentialId), request) + key.second

    /** KE2 for the client's [ke1] against the stored [record], and the login state for [finish]. */
    fun respond(record: ByteArray, credentialId: ByteArray, ke1: ByteArray): Pair<ByteArray, Login> {
        require(record.size == 129 && ke1.size == 98) { "not a record or not a KE1" }
        val clientKey = record.copyOf(33)
        val maskingNonce = random(32)
        val pad = expand(record.copyOfRange(33, 65), maskingNonce + "CredentialResponsePad".toByteArray(), 97)
        val plain = key.second + record.copyOfRange(65, 129)
        val credentialResponse = Opaque.evaluate(Opaque.oprfKey(oprfSeed, credentialId), ke1.copyOf(33)) + maskingNonce +
            ByteArray(97) { (pad[it].toInt() xor plain[it].toInt()).toByte() }
        val serverNonce = random(32)
        val (shareSecret, share) = Opaque.dhKeyPair(random(32))
        val clientShare = ke1.copyOfRange(65, 98)
        val preamble = Opaque.preamble(Opaque.CONTEXT, clientKey, ke1, key.second, credentialResponse, serverNonce, share)
        val keys = Opaque.deriveKeys(
            Opaque.dh(shareSecret, clientShare) + Opaque.dh(key.first, clientShare) + Opaque.dh(shareSecret, clientKey),
            preamble,
        )
        val serverMac = hmac(keys.serverMac, sha256(preamble))
        val login = Login(hmac(keys.clientMac, sha256(preamble, serverMac)), keys.session)
        return credentialResponse + serverNonce + share + serverMac to login
    }

    /** Whether [ke3] proves the client opened the record, so knows the password. */
    fun finish(login: Login, ke3: ByteArray): Boolean = MessageDigest.isEqual(login.expectedMac, ke3)
}
