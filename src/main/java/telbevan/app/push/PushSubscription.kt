package telbevan.app.push

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

/**
 * The signed claims by which the wallet's key subscribes this phone's push endpoint to its card's
 * alerts, and withdraws it. The key signs the SHA-256 of the claim's fields, each one
 * length-prefixed after a purpose tag, so a registration's signature never passes as a removal's.
 */
object PushSubscription {
    /** The distributor's [endpoint] and its WebPush keys, for the wallet [address] and its card [identity]. */
    class Claim(
        val endpoint: String,
        val p256dh: String?,
        val auth: String?,
        val address: String,
        val identity: String,
    )

    private const val REGISTER = "telbevan-push-subscribe-v1"
    private const val REMOVE = "telbevan-push-remove-v1"

    @Throws(NoSuchAlgorithmException::class)
    fun registrationClaim(c: Claim): ByteArray =
        digest(REGISTER, c.address, c.identity, c.endpoint, c.p256dh.orEmpty(), c.auth.orEmpty())

    /** The server finds the subscription by its endpoint, so the keys are not part of a removal. */
    @Throws(NoSuchAlgorithmException::class)
    fun removalClaim(c: Claim): ByteArray = digest(REMOVE, c.address, c.identity, c.endpoint)

    fun registerBody(c: Claim, sig: ByteArray): Map<String, Any?> =
        removeBody(c, sig) + mapOf("p256dh" to c.p256dh, "auth" to c.auth)

    fun removeBody(c: Claim, sig: ByteArray): Map<String, Any?> = mapOf(
        "endpoint" to c.endpoint,
        "address" to c.address,
        "identity" to c.identity,
        "signature" to Base64.getEncoder().encodeToString(sig),
    )

    private fun digest(vararg fields: String): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { data ->
            for (field in fields) {
                val bytes = field.toByteArray(Charsets.UTF_8)
                data.writeInt(bytes.size)
                data.write(bytes)
            }
        }
        return MessageDigest.getInstance("SHA-256").digest(out.toByteArray())
    }
}
