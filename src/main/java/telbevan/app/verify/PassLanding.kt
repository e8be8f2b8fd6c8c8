package telbevan.app.verify

import telbevan.app.chain.SolanaRpc
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SignerSignature
import telbevan.app.ffi.SolanaTransaction
import telbevan.app.signer.TransactionSigner
import java.io.ByteArrayOutputStream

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
        val (signatures, message) = try {
            SolanaTransaction.parse(decode(attestationTx))
        } catch (e: RuntimeException) {
            throw NotTheTransaction("the attestation is not a transaction", e)
        }
        val keys = message.keys.map(Base58::encode)
        val signers = keys.take(message.signers)
        if (authority !in signers) throw NotTheTransaction("the attestation is not for $authority")
        if (identity != null && identity !in keys) throw NotTheTransaction("the attestation is not for $identity")
        // The slots already signed are the cosignatures; the empty ones are left to fill.
        val given = signers.zip(signatures).filter { (_, sig) -> sig.any { it != 0.toByte() } }
        return Prepared(message.bytes, given.map { (key, sig) -> SignerSignature(key, sig) }, authority, identity)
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
    val parsed = SolanaTransaction.message(message)
    val out = ByteArrayOutputStream()
    // A message has fewer than 128 signers, so its compact count is one byte.
    out.write(parsed.signers)
    for (key in parsed.keys.take(parsed.signers).map(Base58::encode)) {
        val given = cosignatures.firstOrNull { it.signer == key }?.signature
        out.write(if (key == signer.address) own else given ?: ByteArray(SIGNATURE))
    }
    out.write(message)
    return rpc.sendTransaction(out.toByteArray())
}

private const val SIGNATURE = 64
