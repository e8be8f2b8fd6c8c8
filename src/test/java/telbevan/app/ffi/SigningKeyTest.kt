/*
 * Checks that SigningKey signatures verify under the Base58 address it reports, that a key rebuilt
 * from its exported secret has the same address, and that a closed key refuses every use with
 * KeyException. It also checks that Base58 round-trips bytes, leading zeros included.
 */
package telbevan.app.ffi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.test.assertFailsWith

class SigningKeyTest {
    @Test
    fun signaturesVerifyUnderTheAddressUntilTheKeyIsClosed() {
        val key = SigningKey.generate()
        val address = Base58.decode(key.publicKey())
        val message = "hello".toByteArray()
        assertTrue(verifySignature(address, message, key.signMessage(message)))
        // One changed letter must make the same signature fail.
        assertFalse(verifySignature(address, "hellO".toByteArray(), key.signMessage(message)))
        val slot = key.signTransactionMessage(message)
        assertEquals(key.publicKey(), slot.signer)
        assertTrue(verifySignature(address, message, slot.signature))
        // fromSecret on the exported secret gives back the same address.
        assertEquals(key.publicKey(), SigningKey.fromSecret(key.secret()).publicKey())

        key.close()
        assertFailsWith<KeyException> { key.signMessage(message) }
        assertFailsWith<KeyException> { key.publicKey() }
        // A 31-byte secret is refused with the same exception type as a closed key.
        assertFailsWith<KeyException> { SigningKey.fromSecret(ByteArray(31)) }
    }

    @Test
    fun base58KeepsLeadingZeros() {
        val bytes = byteArrayOf(0, 0, 1, 2, -1)
        // Each leading zero byte encodes as one "1", so two zero bytes give "11".
        assertEquals("11", Base58.encode(ByteArray(2)))
        assertTrue(bytes.contentEquals(Base58.decode(Base58.encode(bytes))))
        // None of these four characters is in the Base58 alphabet.
        assertFailsWith<IllegalArgumentException> { Base58.decode("0OIl") }
    }
}
