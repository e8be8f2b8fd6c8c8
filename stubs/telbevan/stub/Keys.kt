// Part of the stand-in Telbevan API (see StubServer): the server's own base58 and Ed25519 checks.
package telbevan.stub

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.math.BigInteger
import java.util.Base64

/** Base58 addresses and Ed25519 signature checks, as the server makes them. */
object Keys {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun base58(bytes: ByteArray): String {
        var n = BigInteger(1, bytes)
        val out = StringBuilder()
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(BigInteger.valueOf(58))
            out.append(ALPHABET[r.toInt()])
            n = q
        }
        bytes.takeWhile { it.toInt() == 0 }.forEach { _ -> out.append('1') }
        return out.reverse().toString()
    }

    fun unbase58(text: String): ByteArray {
        var n = BigInteger.ZERO
        for (c in text) {
            val digit = ALPHABET.indexOf(c)
            require(digit >= 0) { "not base58: $text" }
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val body = n.toByteArray().dropWhile { it.toInt() == 0 }.toByteArray()
        return ByteArray(text.takeWhile { it == '1' }.length) + body
    }

    /** Whether [signature] is [address]'s Ed25519 signature of [message]. */
    fun verify(address: String, message: ByteArray, signature: ByteArray): Boolean {
        val key = runCatching { unbase58(address) }.getOrNull()?.takeIf { it.size == 32 } ?: return false
        if (signature.size != 64) return false
        return Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(key, 0))
            update(message, 0, message.size)
            verifySignature(signature)
        }
    }

    /**
     * Whether [signature] (base64) signs [text] for [address]. The bare format, the one with no wire
     * name, signs the text's UTF-8 bytes alone; no other format is taken yet.
     */
    fun verifyText(address: String, text: String, signature: String, format: String?): Boolean {
        if (format != null) return false
        val bytes = runCatching { Base64.getDecoder().decode(signature) }.getOrNull() ?: return false
        return verify(address, text.toByteArray(Charsets.UTF_8), bytes)
    }
}
