package telbevan.app.net

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import telbevan.app.signer.TextSignature
import telbevan.app.signer.TextSigner
import telbevan.stub.Keys
import java.security.SecureRandom

/** A test key that signs as a software signer does: the bare bytes, Ed25519. */
class TestSigner : TextSigner {
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    override val address: String = Keys.base58(key.generatePublicKey().encoded)
    override val hardware = false

    fun sign(bytes: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, key); update(bytes, 0, bytes.size); generateSignature() }

    override fun signText(text: String) = TextSignature(sign(text.toByteArray()), TextSignature.Format.BARE)
}
