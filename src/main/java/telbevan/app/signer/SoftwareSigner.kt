/*
 * Adapts a SigningKey to AccountSigner: the address is the key's public key, transaction messages
 * pass straight to the key, and text is signed as its UTF-8 bytes with no envelope, tagged BARE.
 */
package telbevan.app.signer

import telbevan.app.ffi.KeyException
import telbevan.app.ffi.SignerSignature
import telbevan.app.ffi.SigningKey

/**
 * A key held by this wallet rather than by a device.
 */
class SoftwareSigner(private val key: SigningKey) : AccountSigner {

    override val address: String
        get() = key.publicKey()

    @Throws(KeyException::class)
    override fun signTransactionMessage(message: ByteArray): SignerSignature {
        return key.signTransactionMessage(message)
    }

    override fun signText(text: String): TextSignature {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return TextSignature(signature = key.signMessage(bytes), format = TextSignature.Format.BARE)
    }

    /**
     * Always false, because this wallet signs with a key it holds and no person's approval is
     * asked.
     */
    override val hardware: Boolean
        get() = false
}
