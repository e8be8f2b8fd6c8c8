/*
 * Checks that a key sealed under an export key and a card address opens only with those same
 * inputs. The local open() takes every field from the sealed envelope by default, so each failing
 * case changes exactly one of them. A wrong card, export key or blob is a Mismatch, while an
 * unknown version, KDF name or unreadable wrap is Malformed.
 */
package telbevan.app.ffi

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.test.assertFailsWith

class PasswordEnvelopeTest {
    private val identity = "5ZWj7a1f8tWkjBESHKgrLmXshuXxqeY9SYcfbshpAqPG"

    @Test
    fun sealedKeyOpensOnlyWithItsExportKeyAndIdentity() {
        val key = SigningKey.generate()
        val exportKey = Secret(random(32))
        val sealed = sealPasswordEnvelope(key, exportKey, identity)
        fun open(record: String = sealed.blob, wrap: String = sealed.wrap, kdf: EnvelopeKdf = sealed.kdf,
                 version: UInt = sealed.envelopeVersion, export: Secret = exportKey, id: String = identity) =
            openPasswordEnvelope(record, wrap, kdf, version, export, id)

        assertEquals(key.publicKey(), open().key.publicKey())
        assertFailsWith<EnvelopeException.Mismatch> { open(id = "another card") }
        assertFailsWith<EnvelopeException.Mismatch> { open(export = Secret(random(32))) }
        val other = sealPasswordEnvelope(SigningKey.generate(), exportKey, identity)
        assertFailsWith<EnvelopeException.Mismatch> { open(record = other.blob) }
        assertFailsWith<EnvelopeException.Malformed> { open(version = 2u) }
        assertFailsWith<EnvelopeException.Malformed> { open(kdf = EnvelopeKdf("scrypt", sealed.kdf.salt, sealed.kdf.info, 1u)) }
        assertFailsWith<EnvelopeException.Malformed> { open(wrap = "not base64!") }
    }
}
