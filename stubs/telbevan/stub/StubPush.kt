// Part of the stand-in Telbevan API (see StubServer): the push endpoints, which keep the
// subscriptions that a wallet's key signed for. It sends no pushes; a run plays the distributor.
package telbevan.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** The server's VAPID key and the subscriptions it holds, by endpoint. */
class StubPush {
    class Subscription(val address: String, val identity: String, val p256dh: String?, val auth: String?)

    /** While true the server sends no alerts, and says so with a 503 for its key. */
    @Volatile var off = false

    val subscriptions = ConcurrentHashMap<String, Subscription>()

    private val vapid = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        generateKeyPair().public as ECPublicKey
    }

    /** The public key as an uncompressed P-256 point, base64url without padding. */
    val vapidPublicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        byteArrayOf(4) + fixed(vapid.w.affineX) + fixed(vapid.w.affineY),
    )

    private fun fixed(n: BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
}

/** The SHA-256 of the purpose tag and [fields], each length-prefixed: what the wallet's key signs. */
private fun claim(vararg fields: String): ByteArray {
    val out = ByteArrayOutputStream()
    DataOutputStream(out).use { data ->
        for (field in fields) field.toByteArray(Charsets.UTF_8).let { data.writeInt(it.size); data.write(it) }
    }
    return MessageDigest.getInstance("SHA-256").digest(out.toByteArray())
}

/**
 * `GET /push/vapid-public-key` → {vapid_public_key}, 503 while [StubPush.off];
 * `POST /push/subscriptions` {endpoint, p256dh, auth, address, identity, signature} and
 * `POST /push/subscriptions/remove` {endpoint, address, identity, signature}: the signature is the
 * address's Ed25519 signature of the claim, else 401; a removal by another address is refused.
 */
fun StubServer.pushRoutes() {
    route("GET", "/push/vapid-public-key") {
        if (push.off) throw StubServer.Refused(503, "push is off")
        mapOf("vapid_public_key" to push.vapidPublicKey)
    }
    route("POST", "/push/subscriptions") { call ->
        val endpoint = call.string("endpoint")
        val address = call.string("address")
        val identity = call.string("identity")
        val p256dh = call.body["p256dh"] as? String
        val auth = call.body["auth"] as? String
        val signed = claim("telbevan-push-subscribe-v1", address, identity, endpoint, p256dh.orEmpty(), auth.orEmpty())
        if (!Keys.verify(address, signed, signature(call))) throw StubServer.Refused(401, "bad signature")
        push.subscriptions[endpoint] = StubPush.Subscription(address, identity, p256dh, auth)
        emptyMap()
    }
    route("POST", "/push/subscriptions/remove") { call ->
        val endpoint = call.string("endpoint")
        val address = call.string("address")
        val signed = claim("telbevan-push-remove-v1", address, call.string("identity"), endpoint)
        if (!Keys.verify(address, signed, signature(call))) throw StubServer.Refused(401, "bad signature")
        if (push.subscriptions[endpoint]?.address != address) throw StubServer.Refused(404, "no such subscription")
        push.subscriptions.remove(endpoint)
        emptyMap()
    }
}

private fun signature(call: StubServer.Call): ByteArray =
    runCatching { Base64.getDecoder().decode(call.string("signature")) }.getOrNull()
        ?: throw StubServer.Refused(400, "the signature is not base64")
