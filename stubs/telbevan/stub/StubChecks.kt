// Part of the stand-in Telbevan API (see StubServer): the identity check service and the
// verification routes. The check service is a plain stand-in: it runs the capture protocol the app
// speaks (prompts, the flash, the high five) but judges no face; it only refuses frames too dark to
// show one. The passes it lands are attestations under the SAS program on StubChain.
package telbevan.stub

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import telbevan.app.ffi.Base58
import telbevan.app.net.NetworkConfig
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes (`app.verify.HttpVerificationApi`): `POST /verify/checks` {purpose, address, identity,
 * username, handoff} → {session_id, starts_in_ms}; `POST /verify/checks/{id}/frames` {frame (base64
 * luminance), width, height, rotation, sound} → {messages}; `POST /verify/checks/{id}/finish` →
 * {result, ...}; `GET /usernames/{name}` → {identity}, 404 when free; `GET /verify/handoffs/{token}`
 * → {purpose, target_username, target_identity}, 410 once expired; `POST /verify/enrol`
 * {enrolment_token, birth, signature, format} → {attestation_tx, wallet_address, identity_address}
 * and a session cookie, 409 when the key already holds a card; `POST /verify/renew` {session_id}
 * with a session → {attestation_tx}.
 *
 * An attestation is one SAS instruction, [1][expiry: i64 LE], over (issuer, authority,
 * attestation account, identity); it writes identity (32 bytes) + expiry at the attestation account.
 */
class StubChecks(private val server: StubServer) {
    /** One check session; [token] is set once it passed. */
    class Check(val purpose: String, val address: String?, val identity: String?, val username: String?, val handoff: String?) {
        var good = 0
        var dark = 0
        var token: String? = null
    }

    class Handoff(val purpose: String, val username: String?, val identity: String?, val until: Long)

    val checks = ConcurrentHashMap<String, Check>()
    /** Passed checks by their token. */
    val passed = ConcurrentHashMap<String, Check>()
    val handoffs = ConcurrentHashMap<String, Handoff>()
    private val attempts = ConcurrentHashMap<String, Int>()
    private val issuer = Ed25519PrivateKeyParameters(SecureRandom())
    val issuerAddress: String = Base58.encode(issuer.generatePublicKey().encoded)

    init {
        server.route("POST", "/verify/checks") { call ->
            val id = server.token()
            val purpose = call.string("purpose")
            if (purpose !in PURPOSES) throw StubServer.Refused(400, "unknown purpose")
            checks[id] = Check(purpose, opt(call, "address"), opt(call, "identity"), opt(call, "username"), opt(call, "handoff"))
            mapOf("session_id" to id, "starts_in_ms" to 0)
        }
        server.route("POST", "/verify/checks/{id}/frames") { call -> mapOf("messages" to frame(check(call), call)) }
        server.route("POST", "/verify/checks/{id}/finish") { call -> finish(check(call)) }
        server.route("GET", "/usernames/{name}") { call ->
            val name = call.params.getValue("name")
            if (!USERNAME.matches(name)) throw StubServer.Refused(400, "not a username")
            val identity = server.identities.values.firstOrNull { it.username == name }
                ?: throw StubServer.Refused(404, "free")
            mapOf("identity" to identity.address)
        }
        server.route("GET", "/verify/handoffs/{token}") { call ->
            val handoff = handoffs[call.params.getValue("token")] ?: throw StubServer.Refused(404, "no handoff")
            if (System.currentTimeMillis() > handoff.until) throw StubServer.Refused(410, "expired")
            mapOf("purpose" to handoff.purpose, "target_username" to handoff.username, "target_identity" to handoff.identity)
        }
        server.route("POST", "/verify/enrol") { call -> enrol(call) }
        server.route("POST", "/verify/renew") { call ->
            val session = call.session()
            val check = checks[call.string("session_id")]?.takeIf { it.token != null && it.purpose == "verify" }
                ?: throw StubServer.Refused(403, "no passed check")
            if (check.address != session.address) throw StubServer.Refused(403, "another key's check")
            val identity = server.identityOf(session.address) ?: throw StubServer.Refused(404, "no card")
            mapOf("attestation_tx" to attestation(session.address, identity.address))
        }
        server.chain.program(SAS) { _, instruction ->
            require(instruction.accounts[0].address == issuerAddress && instruction.accounts[0].signer) { "not the issuer" }
            require(instruction.accounts[1].signer) { "the authority did not sign" }
            val data = Base58.decode(instruction.accounts[3].address) + instruction.data.copyOfRange(1, 9)
            server.chain.accounts[instruction.accounts[2].address] = StubChain.Account(SAS, data)
        }
    }

    /** A check handed over by another device, good for [ttlMs]; returns its token. */
    fun handoff(purpose: String, username: String? = null, identity: String? = null, ttlMs: Long = 600_000): String =
        server.token().also { handoffs[it] = Handoff(purpose, username, identity, System.currentTimeMillis() + ttlMs) }

    /** The attestation account of [identity]. */
    fun attestationOf(identity: String): String =
        Base58.encode(MessageDigest.getInstance("SHA-256").digest("pass:$identity".toByteArray()))

    private fun check(call: StubServer.Call) = checks[call.params.getValue("id")] ?: throw StubServer.Refused(404, "no check")

    /** The script: a face with a prompt, the high five and the flash, then a second prompt and done. */
    private fun frame(check: Check, call: StubServer.Call): List<Map<String, Any?>> {
        val luma = Base64.getDecoder().decode(call.string("frame"))
        val width = (call.body["width"] as? Double)?.toInt() ?: 0
        val height = (call.body["height"] as? Double)?.toInt() ?: 0
        if (width <= 0 || width * height != luma.size) throw StubServer.Refused(400, "the frame is not width × height")
        if (luma.sumOf { it.toInt() and 0xFF } / luma.size < DARK) {
            // A capture that shows no face for long is ended, and then fails.
            return if (++check.dark < GIVE_UP) listOf(seen("too_dark", false, null)) else listOf(mapOf("type" to "done"))
        }
        return when (++check.good) {
            1 -> listOf(seen("ok", true, null), prompt())
            2 -> listOf(mapOf("type" to "accepted"), mapOf("type" to "step", "phase" to "high_five"),
                mapOf("type" to "flash", "rgb" to 0xFFFFFF, "in_ms" to 0))
            3 -> listOf(seen("ok", true, true), prompt())
            4 -> listOf(mapOf("type" to "accepted"), mapOf("type" to "done"))
            else -> emptyList()
        }
    }

    private fun finish(check: Check): Map<String, Any?> {
        if (check.token != null) throw StubServer.Refused(409, "already finished")
        if (check.good >= 4) {
            val token = server.token()
            check.token = token
            passed[token] = check
            return mapOf("result" to "passed", "token" to token)
        }
        val key = check.address ?: check.handoff ?: check.identity ?: ""
        val tries = attempts.merge(key, 1, Int::plus)!!
        if (tries >= TRIES) return mapOf("result" to "out_of_tries")
        val advice = if (check.dark > 0) "dark" else "few_frames"
        return mapOf("result" to "failed", "neutral" to false, "advice" to mapOf("quality" to advice),
            "attempts" to tries, "settle_ms" to 0)
    }

    private fun enrol(call: StubServer.Call): Map<String, Any?> {
        val token = call.string("enrolment_token")
        val birth = call.string("birth")
        val check = passed[token]?.takeIf { it.purpose == "enroll" && it.address == birth }
            ?: throw StubServer.Refused(403, "no passed enrolment check")
        if (!Keys.verifyText(birth, token, call.string("signature"), call.body["format"] as? String)) {
            throw StubServer.Refused(401, "bad proof")
        }
        if (server.identityOf(birth) != null) throw StubServer.Refused(409, "this key already holds a card")
        passed.remove(token)
        val identity = StubServer.Identity(Base58.encode(ByteArray(32).also(SecureRandom()::nextBytes)), birth, mutableSetOf(birth))
        identity.username = check.username?.takeIf { name -> server.identities.values.none { it.username == name } }
        server.identities[identity.address] = identity
        val session = server.token()
        server.sessions[session] = StubServer.Session(birth, birth)
        call.setCookies += "${StubServer.SESSION_COOKIE}=$session; Path=/; HttpOnly"
        return mapOf("attestation_tx" to attestation(birth, identity.address), "wallet_address" to birth,
            "identity_address" to identity.address)
    }

    /** The issuer-signed attestation transaction that [authority] still has to sign. */
    private fun attestation(authority: String, identity: String): String {
        val blockhash = ((server.chain.rpc(mapOf("method" to "getLatestBlockhash"))["result"] as Map<*, *>)["value"] as Map<*, *>)["blockhash"] as String
        val keys = listOf(issuerAddress, authority, attestationOf(identity), identity, SAS)
        val data = ByteArray(9).also { it[0] = 1 }
        val expiry = System.currentTimeMillis() / 1000 + YEAR_S
        for (i in 0 until 8) data[1 + i] = (expiry shr (8 * i)).toByte()
        val message = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, 0, 1, keys.size.toByte()))
            keys.forEach { write(Base58.decode(it)) }
            write(Base58.decode(blockhash))
            write(byteArrayOf(1, 4, 4, 0, 1, 2, 3, data.size.toByte()))
            write(data)
        }.toByteArray()
        val signature = Ed25519Signer().run { init(true, issuer); update(message, 0, message.size); generateSignature() }
        return Base64.getEncoder().encodeToString(byteArrayOf(2) + signature + ByteArray(64) + message)
    }

    private fun seen(hint: String, face: Boolean, hand: Boolean?) = mapOf("type" to "seen", "hint" to hint, "face" to face, "hand" to hand)

    private fun prompt() = mapOf("type" to "prompt", "gesture" to GESTURES.random(), "window_ms" to 3000)

    private fun opt(call: StubServer.Call, name: String) = call.body[name] as? String

    private companion object {
        val PURPOSES = setOf("verify", "recover", "cancel_rotation", "enroll")
        val GESTURES = listOf("open_palm", "fingers_1", "fingers_2", "fingers_3", "touch_nose", "fist", "thumbs_up")
        val USERNAME = Regex("[a-z0-9_]{3,20}")
        // The program ids are the same on every network.
        val SAS = NetworkConfig.DEVNET.sasProgramId
        const val DARK = 40
        const val GIVE_UP = 8
        const val TRIES = 3
        const val YEAR_S = 365L * 24 * 3600
    }
}
