// Part of the stand-in Telbevan API (see StubServer): the identity check service and the
// verification routes. The check service is a plain stand-in: it runs the capture protocol the app
// speaks (prompts, the flash, the high five) but judges no face; it only refuses frames too dark to
// show one. The passes it lands are attestations under the SAS program on StubChain.
package telbevan.stub

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import telbevan.app.ffi.Base58
import telbevan.app.ffi.deriveKeyLinkAddress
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
 * with a session → {attestation_tx}; `POST /verify/password/start` {address, request} → {response}
 * and `POST /verify/password/finish` {address, upload, signature, enrolment_token} (OPAQUE
 * registration, filed under the address); `POST /verify/recover` {enrolment_token, root, proof,
 * identity, envelope} → {identity_address, rotation_tx}; `POST /verify/recover/finalize` {identity}
 * → {signature}, 409 while the rotation is not due.
 *
 * An attestation is one SAS instruction, [1][expiry: i64 LE], over (issuer, authority,
 * attestation account, identity); it writes identity (32 bytes) + expiry at the attestation account.
 * The sponsored rotation is the vault program's instruction [2] over (card, new root): it puts a
 * FAST rotation to the new root, due after [recoveryDelayS], on the card.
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
    /** How long a recovery's rotation waits before it may be finalized. */
    @Volatile var recoveryDelayS = 0L
    /** While set, the service has no room to judge a capture: every finish asks to try later. */
    @Volatile var busy = false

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
        server.route("POST", "/verify/password/start") { call ->
            val response = server.opaque.registrationResponse(bytes(call, "request"), call.string("address").toByteArray())
            mapOf("response" to Base64.getEncoder().encodeToString(response))
        }
        server.route("POST", "/verify/password/finish") { call ->
            val address = call.string("address")
            val token = call.string("enrolment_token")
            if (!passed.containsKey(token)) throw StubServer.Refused(403, "no passed check")
            // The key shows it holds the check: its bare signature over the token.
            if (!Keys.verify(address, token.toByteArray(), bytes(call, "signature"))) throw StubServer.Refused(401, "bad proof")
            server.passwordRecords[address] = bytes(call, "upload")
            emptyMap()
        }
        server.route("POST", "/verify/recover") { call -> recover(call) }
        server.route("POST", "/verify/recover/finalize") { call -> finalize(call.string("identity")) }
        // The vault program's other instructions are the cards' (see StubCards).
        server.cards.vaultInstructions[ROTATE.toInt()] = { _, instruction ->
            val (card, root) = instruction.accounts
            require(root.signer) { "the new root did not sign" }
            val data = server.chain.accounts[card.address]?.data ?: error("no card at ${card.address}")
            require(data.last() == 0.toByte()) { "a rotation is already pending" }
            val due = System.currentTimeMillis() / 1000 + recoveryDelayS
            server.chain.accounts[card.address] = StubChain.Account(VAULT,
                data.copyOf(data.size - 1) + byteArrayOf(1, 0) + le64(due) + Base58.decode(root.address))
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
        if (busy) return mapOf("result" to "try_later")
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
        val identity = server.identity(birth, check.username?.takeIf { name -> server.identities.values.none { it.username == name } })
        val session = server.token()
        server.sessions[session] = server.Session(birth)
        call.setCookies += "${StubServer.SESSION_COOKIE}=$session; Path=/; HttpOnly"
        return mapOf("attestation_tx" to attestation(birth, identity.address), "wallet_address" to identity.wallet,
            "identity_address" to identity.address)
    }

    /** The issuer-signed attestation transaction that [authority] still has to sign. */
    private fun attestation(authority: String, identity: String): String {
        val expiry = System.currentTimeMillis() / 1000 + YEAR_S
        return transaction(listOf(issuerAddress, authority, attestationOf(identity), identity, SAS), 0, listOf(0, 1, 2, 3),
            byteArrayOf(1) + le64(expiry))
    }

    private fun recover(call: StubServer.Call): Map<String, Any?> {
        val token = call.string("enrolment_token")
        val identity = call.string("identity")
        val root = call.string("root")
        passed[token]?.takeIf { it.purpose == "recover" && it.identity == identity }
            ?: throw StubServer.Refused(403, "no passed recovery check for this card")
        if (!Keys.verify(root, token.toByteArray(), bytes(call, "proof"))) throw StubServer.Refused(401, "bad proof")
        val card = server.identities[identity] ?: throw StubServer.Refused(404, "no such card")
        val envelope = call.body["envelope"] as? Map<*, *> ?: throw StubServer.Refused(400, "no envelope")
        passed.remove(token)
        card.envelope = mapOf(
            "blob" to envelope["blob"], "wrap" to envelope["wrap"],
            "kdf" to mapOf("alg" to envelope["kdf_alg"], "salt" to envelope["kdf_salt"], "info" to envelope["kdf_info"],
                "version" to envelope["kdf_version"]),
            "envelope_version" to envelope["envelope_version"],
        )
        // The issuer pays the fee; the new root signs the vault's rotation of the card to itself.
        val tx = transaction(listOf(issuerAddress, root, identity, VAULT), 1, listOf(2, 1), byteArrayOf(ROTATE))
        return mapOf("identity_address" to identity, "rotation_tx" to tx)
    }

    /** Completes a due rotation: the target becomes the card's one authority, with its key link. */
    private fun finalize(identity: String): Map<String, Any?> {
        val card = server.chain.accounts[identity]?.data ?: throw StubServer.Refused(404, "no such card")
        val pending = 34 + 32 * (card[33].toInt() and 0xFF)
        if (card[pending] != 1.toByte()) throw StubServer.Refused(409, "no rotation is pending")
        val due = (0 until 8).fold(0L) { acc, i -> acc or ((card[pending + 2 + i].toLong() and 0xFF) shl (8 * i)) }
        if (due > System.currentTimeMillis() / 1000) throw StubServer.Refused(409, "the rotation is not due")
        val target = card.copyOfRange(pending + 10, pending + 42)
        server.chain.accounts[identity] = StubChain.Account(VAULT, byteArrayOf(1) + target + byteArrayOf(0, 0))
        server.chain.accounts[deriveKeyLinkAddress(Base58.encode(target), VAULT)] =
            StubChain.Account(VAULT, byteArrayOf(2) + Base58.decode(identity))
        server.identities[identity]?.members?.add(Base58.encode(target))
        return mapOf("signature" to server.token())
    }

    /**
     * A legacy transaction over [keys] (the issuer first, then one more signer, of which
     * [readonlySigned] are read-only; the last key is the program), one instruction with [accounts]
     * and [data], signed by the issuer only.
     */
    private fun transaction(keys: List<String>, readonlySigned: Int, accounts: List<Int>, data: ByteArray): String {
        val blockhash = ((server.chain.rpc(mapOf("method" to "getLatestBlockhash"))["result"] as Map<*, *>)["value"] as Map<*, *>)["blockhash"] as String
        val message = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, readonlySigned.toByte(), 1, keys.size.toByte()))
            keys.forEach { write(Base58.decode(it)) }
            write(Base58.decode(blockhash))
            write(byteArrayOf(1, (keys.size - 1).toByte(), accounts.size.toByte()))
            accounts.forEach { write(it) }
            write(data.size)
            write(data)
        }.toByteArray()
        val signature = Ed25519Signer().run { init(true, issuer); update(message, 0, message.size); generateSignature() }
        return Base64.getEncoder().encodeToString(byteArrayOf(2) + signature + ByteArray(64) + message)
    }

    private fun le64(value: Long) = ByteArray(8) { (value shr (8 * it)).toByte() }

    private fun bytes(call: StubServer.Call, name: String): ByteArray = Base64.getDecoder().decode(call.string(name))

    private fun seen(hint: String, face: Boolean, hand: Boolean?) = mapOf("type" to "seen", "hint" to hint, "face" to face, "hand" to hand)

    private fun prompt() = mapOf("type" to "prompt", "gesture" to GESTURES.random(), "window_ms" to 3000)

    private fun opt(call: StubServer.Call, name: String) = call.body[name] as? String

    private companion object {
        val PURPOSES = setOf("verify", "recover", "cancel_rotation", "enroll")
        val GESTURES = listOf("open_palm", "fingers_1", "fingers_2", "fingers_3", "touch_nose", "fist", "thumbs_up")
        val USERNAME = Regex("[a-z0-9_]{3,20}")
        // The program ids are the same on every network.
        val SAS = NetworkConfig.DEVNET.sasProgramId
        val VAULT = NetworkConfig.DEVNET.telbevanVaultProgramId
        const val ROTATE: Byte = 2
        const val DARK = 40
        const val GIVE_UP = 8
        const val TRIES = 3
        const val YEAR_S = 365L * 24 * 3600
    }
}
