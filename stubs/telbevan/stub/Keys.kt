// Part of the stand-in Telbevan API (see StubServer): the server's Ed25519 checks.
package telbevan.stub

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import telbevan.app.ffi.Base58
import java.util.Base64

/** Ed25519 signature checks, as the server makes them. */
object Keys {
    /** Whether [signature] is [address]'s Ed25519 signature of [message]. */
    fun verify(address: String, message: ByteArray, signature: ByteArray): Boolean {
        val key = runCatching { Base58.decode(address) }.getOrNull()?.takeIf { it.size == 32 } ?: return false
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
