package telbevan.app.ffi

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.math.BigInteger
import java.security.SecureRandom

/** A key could not be used: it was closed, or its bytes are not a key. */
class KeyException(message: String) : Exception(message)

/** One signer's Ed25519 signature over a transaction message; [signer] is its base58 address. */
class SignerSignature(val signer: String, val signature: ByteArray)

/**
 * An Ed25519 signing key held in memory. Its public key is the Solana address; [close] wipes the
 * secret, after which every use throws [KeyException].
 */
class SigningKey private constructor(secret: ByteArray) : AutoCloseable {
    private var secret: ByteArray? = secret.copyOf()

    /** Computed once: the address is asked for often, and it is not secret. */
    private val address: String = Base58.encode(params().generatePublicKey().encoded)

    /** The public key, base58: the Solana address. */
    @Throws(KeyException::class)
    fun publicKey(): String {
        params()
        return address
    }

    /** The raw Ed25519 signature of [message]. */
    @Throws(KeyException::class)
    fun signMessage(message: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, params())
            update(message, 0, message.size)
            generateSignature()
        }

    /** A serialised transaction message signed by this key, for its signature slot. */
    @Throws(KeyException::class)
    fun signTransactionMessage(message: ByteArray): SignerSignature =
        SignerSignature(publicKey(), signMessage(message))

    /** The 32-byte secret seed, a copy for the caller to store sealed and wipe. */
    @Throws(KeyException::class)
    fun secret(): ByteArray = (secret ?: throw KeyException("the key is closed")).copyOf()

    override fun close() {
        secret?.fill(0)
        secret = null
    }

    private fun params(): Ed25519PrivateKeyParameters =
        Ed25519PrivateKeyParameters(secret ?: throw KeyException("the key is closed"), 0)

    companion object {
        /** A fresh random key. */
        fun generate(): SigningKey {
            val seed = ByteArray(SEED_BYTES).also(SecureRandom()::nextBytes)
            return try { SigningKey(seed) } finally { seed.fill(0) }
        }

        /** The key of a 32-byte [secret] seed, as [secret] gave it; the argument is copied. */
        @Throws(KeyException::class)
        fun fromSecret(secret: ByteArray): SigningKey {
            if (secret.size != SEED_BYTES) throw KeyException("a key seed is $SEED_BYTES bytes, not ${secret.size}")
            return SigningKey(secret)
        }

        internal const val SEED_BYTES = 32
    }
}

/** Whether [signature] is [address]'s Ed25519 signature of [message]. */
internal fun verifySignature(address: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
    signature.size == 64 && Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(address, 0))
        update(message, 0, message.size)
        verifySignature(signature)
    }

/** Base58 with Bitcoin's alphabet, as Solana writes addresses and signatures. */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(bytes: ByteArray): String {
        val zeros = bytes.takeWhile { it == 0.toByte() }.size
        val digits = StringBuilder()
        var n = BigInteger(1, bytes)
        val base = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(base)
            digits.append(ALPHABET[r.toInt()])
            n = q
        }
        repeat(zeros) { digits.append('1') }
        return digits.reverse().toString()
    }

    /** @throws IllegalArgumentException on a character outside the alphabet. */
    fun decode(text: String): ByteArray {
        var n = BigInteger.ZERO
        for (c in text) {
            val digit = ALPHABET.indexOf(c)
            require(digit >= 0) { "'$c' is not a base58 character" }
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val zeros = text.takeWhile { it == '1' }.length
        val body = n.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        return ByteArray(zeros) + if (n.signum() == 0) ByteArray(0) else body
    }

    /** A 32-byte address decoded, or null when [text] is not one. */
    internal fun address(text: String): ByteArray? =
        runCatching { decode(text) }.getOrNull()?.takeIf { it.size == 32 }
}
