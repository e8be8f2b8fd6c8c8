package telbevan.app.rotation

import telbevan.app.chain.Endpoints
import telbevan.app.chain.SolanaRpc
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SignerSignature
import telbevan.app.ffi.SolanaTransaction
import telbevan.app.net.ApiException
import telbevan.app.net.Http
import telbevan.app.net.requireString
import telbevan.app.signer.TransactionSigner
import telbevan.app.verify.NotTheTransaction
import telbevan.app.verify.decode
import telbevan.app.verify.signAndSend
import java.io.IOException

/**
 * Cancels a card's pending rotation. The relayer takes the scan token of the owner's face check
 * and answers with the cancel, which it pays for and has already signed; the owner's signer signs
 * it too, and it is sent and followed on chain. Blocking: run it off the main thread.
 */
class RotationCancel(
    private val rpc: SolanaRpc,
    private val http: Http = Http(),
    private val vaultProgramId: String = Endpoints.TELBEVAN_VAULT_PROGRAM_ID,
) {
    /** The relayer refused the scan token. */
    class ScanExpired : Exception("the face check has expired")

    /** The relayer could not take the cancel now. */
    class RelayerUnavailable(cause: Throwable) : Exception("the relayer is unavailable", cause)

    /** A sent cancel: [landed] on chain, or refused there with [error]. */
    class Sent(val signature: String, val landed: Boolean, val error: String?)

    /**
     * @throws NotTheTransaction when the relayer's answer is not a cancel of [identity] that
     *   [signer] signs.
     */
    fun cancel(identity: String, scanToken: String, signer: TransactionSigner): Sent {
        val answer = try {
            http.postJson(
                RELAYER_PATH,
                mapOf("identity" to identity, "authority" to signer.address, "scan_token" to scanToken),
            )
        } catch (e: ApiException.Rejected) {
            throw when (e.status) {
                401, 410 -> ScanExpired()
                502, 503, 504 -> RelayerUnavailable(e)
                else -> e
            }
        } catch (e: IOException) {
            throw RelayerUnavailable(e)
        }
        val (signatures, message) = try {
            SolanaTransaction.parse(decode(answer.requireString("transaction")))
        } catch (e: RuntimeException) {
            throw NotTheTransaction("the relayer's cancel is not a transaction", e)
        }
        val keys = message.keys.map(Base58::encode)
        val signers = keys.take(message.signers)
        // Checked before the signer signs anything.
        if (signer.address !in signers || identity !in keys || vaultProgramId !in keys) {
            throw NotTheTransaction("the relayer's transaction is not a cancel of $identity")
        }
        // The relayer's slots are signed already; the signer's is left to fill.
        val cosignatures = signers.zip(signatures).filter { (_, sig) -> sig.any { it != 0.toByte() } }
            .map { (key, sig) -> SignerSignature(key, sig) }
        val signature = signAndSend(rpc, message.bytes, cosignatures, signer)
        repeat(POLLS) {
            rpc.signatureStatus(signature)?.let { status ->
                if (status.error != null || status.landed) return Sent(signature, status.landed, status.error)
            }
            Thread.sleep(POLL_MS)
        }
        return Sent(signature, false, null)
    }

    private companion object {
        const val RELAYER_PATH = "/rotation/cancel"
        const val POLLS = 10
        const val POLL_MS = 500L
    }
}
