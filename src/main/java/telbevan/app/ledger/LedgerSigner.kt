package telbevan.app.ledger

import telbevan.app.ffi.SignerSignature
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.TextSignature
import telbevan.app.vault.HardwareKeyRecord

/**
 * A hardware account's signer: for each signature it opens the Solana app on the device the
 * account was set up with, checks that the device still holds the account's key, and has the
 * person approve there.
 *
 * @throws LedgerException from the signing calls, [LedgerProblem.REJECTED] when the person declines.
 */
internal class LedgerSigner(private val record: HardwareKeyRecord, private val open: () -> SolanaApp) : AccountSigner {
    override val address: String get() = record.address

    override val hardware: Boolean get() = true

    override fun signTransactionMessage(message: ByteArray): SignerSignature =
        SignerSignature(address, withApp { it.signTransaction(record.path, message) })

    /** Signed as a Solana off-chain message, the only text the device's app signs. */
    override fun signText(text: String): TextSignature =
        TextSignature(withApp { it.signOffchainMessage(record.path, offchainMessage(text)) }, TextSignature.Format.OFFCHAIN)

    private fun withApp(sign: (SolanaApp) -> ByteArray): ByteArray = open().use { app ->
        val held = app.publicKey(record.path, false)
        if (held != address) throw LedgerException(LedgerProblem.WRONG_DEVICE, "the device holds $held at ${record.path}, not $address")
        sign(app)
    }

    companion object {
        private val SIGNING_DOMAIN = byteArrayOf(0xFF.toByte()) + "solana offchain".toByteArray(Charsets.US_ASCII)

        /** Devices show limited UTF-8 text up to this many bytes. */
        private const val LIMITED_BYTES = 1212

        /**
         * [text] in the version 0 off-chain message format: the signing domain, the version, the
         * text's format (0 printable ASCII, 1 UTF-8 a device can show, 2 longer UTF-8), its length
         * as two little-endian bytes, then the text.
         */
        internal fun offchainMessage(text: String): ByteArray {
            val bytes = text.toByteArray(Charsets.UTF_8)
            val format = when {
                bytes.all { it in 0x20..0x7E } -> 0
                bytes.size <= LIMITED_BYTES -> 1
                else -> 2
            }
            return SIGNING_DOMAIN + byteArrayOf(0, format.toByte(), bytes.size.toByte(), (bytes.size shr 8).toByte()) + bytes
        }
    }
}
