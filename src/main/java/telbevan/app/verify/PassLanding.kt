package telbevan.app.verify

import telbevan.app.chain.SolanaRpc
import telbevan.app.ffi.SignerSignature
import telbevan.app.signer.TransactionSigner
import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * Lands a pass's attestation on chain: the backend's transaction is checked to be one that
 * [authority][Prepared.authority] signs (and that touches the card, when known), then signed and
 * sent, and its status followed for a while.
 */
class PassLanding(private val rpc: SolanaRpc) {
    /** A checked attestation, ready to sign: the [message] and the signatures it already has. */
    class Prepared(
        val message: ByteArray,
        val cosignatures: List<SignerSignature>,
        val authority: String,
        val identity: String?,
    )

    /** @throws NotTheTransaction when [authority] is not asked to sign it or [identity] is not in it. */
    fun prepare(attestationTx: String, authority: String, identity: String?): Prepared {
        val tx = try {
            SolanaTransaction.parse(decode(attestationTx))
        } catch (e: IllegalArgumentException) {
            throw NotTheTransaction("the attestation is not a transaction", e)
        }
        if (authority !in tx.signers) throw NotTheTransaction("the attestation is not for $authority")
        if (identity != null && identity !in tx.keys) throw NotTheTransaction("the attestation is not for $identity")
        return Prepared(tx.message, tx.signatures.map { (key, sig) -> SignerSignature(key, sig) }, authority, identity)
    }

    /** Signs and sends [prepared]; true once it has landed, false while it is still on its way. */
    fun land(prepared: Prepared, signer: TransactionSigner): Boolean {
        val signature = signAndSend(rpc, prepared.message, prepared.cosignatures, signer)
        repeat(POLLS) {
            if (rpc.signatureStatus(signature)?.landed == true) return true
            Thread.sleep(POLL_MS)
        }
        return false
    }

    private companion object {
        const val POLLS = 10
        const val POLL_MS = 500L
    }
}

/**
 * Signs [message] with [signer] and sends it with the [cosignatures] already made, each in its
 * signer's slot; returns the transaction's signature.
 */
fun signAndSend(
    rpc: SolanaRpc,
    message: ByteArray,
    cosignatures: List<SignerSignature>,
    signer: TransactionSigner,
): String {
    val own = signer.signTransactionMessage(message).signature
    val signers = SolanaTransaction.keys(message).let { (keys, required) -> keys.take(required) }
    val out = ByteArrayOutputStream()
    SolanaTransaction.compactU16(out, signers.size)
    for (key in signers) {
        val given = cosignatures.firstOrNull { it.signer == key }?.signature
        out.write(if (key == signer.address) own else given ?: ByteArray(SolanaTransaction.SIGNATURE))
    }
    out.write(message)
    return rpc.sendTransaction(out.toByteArray())
}

/** The parts of a serialized Solana transaction that a signer checks. */
internal class SolanaTransaction(
    val message: ByteArray,
    val keys: List<String>,
    val signers: List<String>,
    /** The signatures present, by signer; empty slots are left out. */
    val signatures: Map<String, ByteArray>,
) {
    companion object {
        const val SIGNATURE = 64
        private const val KEY = 32
        private const val VERSIONED = 0x80
        private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        /** @throws IllegalArgumentException when [bytes] is not a transaction. */
        fun parse(bytes: ByteArray): SolanaTransaction {
            val (count, at) = readCompactU16(bytes, 0)
            val start = at + count * SIGNATURE
            require(start < bytes.size) { "too short" }
            val message = bytes.copyOfRange(start, bytes.size)
            val (keys, required) = keys(message)
            require(required == count) { "$count signatures for $required signers" }
            val signers = keys.take(required)
            val signatures = signers.withIndex().associate { (i, key) ->
                key to bytes.copyOfRange(at + i * SIGNATURE, at + (i + 1) * SIGNATURE)
            }.filterValues { sig -> sig.any { it != 0.toByte() } }
            return SolanaTransaction(message, keys, signers, signatures)
        }

        /** The message's static account keys, and how many of them sign. */
        fun keys(message: ByteArray): Pair<List<String>, Int> {
            // A versioned message starts with its version byte, ahead of the legacy header.
            val header = if (message[0].toInt() and VERSIONED != 0) 1 else 0
            val required = message[header].toInt() and 0xFF
            val (count, at) = readCompactU16(message, header + 3)
            require(at + count * KEY <= message.size && required <= count) { "bad account keys" }
            return List(count) { i -> base58(message.copyOfRange(at + i * KEY, at + (i + 1) * KEY)) } to required
        }

        fun compactU16(out: ByteArrayOutputStream, value: Int) {
            var rest = value
            while (rest >= 0x80) {
                out.write((rest and 0x7F) or 0x80)
                rest = rest shr 7
            }
            out.write(rest)
        }

        private fun readCompactU16(bytes: ByteArray, from: Int): Pair<Int, Int> {
            var value = 0
            var at = from
            for (shift in 0..14 step 7) {
                require(at < bytes.size) { "too short" }
                val b = bytes[at++].toInt() and 0xFF
                value = value or ((b and 0x7F) shl shift)
                if (b and 0x80 == 0) return value to at
            }
            throw IllegalArgumentException("bad length")
        }

        private fun base58(bytes: ByteArray): String {
            var n = BigInteger(1, bytes)
            val out = StringBuilder()
            val base = BigInteger.valueOf(58)
            while (n.signum() > 0) {
                val (q, r) = n.divideAndRemainder(base)
                out.append(ALPHABET[r.toInt()])
                n = q
            }
            bytes.takeWhile { it == 0.toByte() }.forEach { _ -> out.append('1') }
            return out.reverse().toString()
        }
    }
}
