/*
 * Checks that SoftwareSigner signs text bare, that the signature verifies as Ed25519 under the key
 * its Base58 address decodes to, and that transaction signatures name that same address as signer.
 */
package telbevan.app.signer

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SigningKey

class SoftwareSignerTest {
    @Test
    fun textIsSignedBareByTheAccountsKey() {
        val signer = SoftwareSigner(SigningKey.generate())
        val signed = signer.signText("sign in to telbevan")
        assertEquals(TextSignature.Format.BARE, signed.format)
        // init(false, …) sets the signer up to verify; the decoded address is taken as the raw
        // public key from offset 0.
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(Base58.decode(signer.address), 0)) }
        val text = "sign in to telbevan".toByteArray()
        verifier.update(text, 0, text.size)
        assertTrue(verifier.verifySignature(signed.signature))
        assertEquals(signer.address, signer.signTransactionMessage(text).signer)
    }
}
