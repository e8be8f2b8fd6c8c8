/*
 * Tests the ffi's chain readers on hand-built bytes: the key-link address and record, the identity
 * card layout with its optional pending rotation, and the check of a sponsored rotation before the
 * root key signs. The top-level helpers build legacy messages and transactions byte by byte and
 * are shared with other tests in this package.
 */
package telbevan.app.ffi

import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.assertFailsWith

/** A legacy message: [header], [keys], and instructions of (program index, account indices, data). */
internal fun message(header: List<Int>, keys: List<String>, vararg instructions: Triple<Int, List<Int>, ByteArray>): ByteArray =
    ByteArrayOutputStream().apply {
        // Header bytes come first, then the key count and each key's 32 bytes; every count, index
        // and length goes through write(Int), which keeps only the low eight bits.
        header.forEach(::write)
        write(keys.size)
        keys.forEach { write(Base58.decode(it)) }
        // A blockhash of 32 zero bytes.
        write(ByteArray(32))
        // The instruction count, then per instruction its program's key index, the account count
        // and indices, the data length and the data.
        write(instructions.size)
        for ((program, accounts, data) in instructions) {
            write(program)
            write(accounts.size)
            accounts.forEach(::write)
            write(data.size)
            write(data)
        }
    }.toByteArray()

/**
 * A signature count byte, then every signature back to back, then the message; with two 64-byte
 * signatures the message starts at byte 129.
 */
internal fun transaction(signatures: List<ByteArray>, message: ByteArray) =
    byteArrayOf(signatures.size.toByte()) + signatures.fold(ByteArray(0), ByteArray::plus) + message

internal fun address() = Base58.encode(random(32))

class ChainTest {
    private val vault = "G7e2Unnkgs9beGUoAprjmUTKktcVLeGSp4sJySHL4jZ3"
    private val identity = address()
    private val key = address()

    @Test
    fun keyLinkNamesItsIdentityAtAnAddressOffTheCurve() {
        val link = Base58.decode(deriveKeyLinkAddress(key, vault))
        // The link address is not a valid curve point, so no private key can sign for it.
        assertFalse(Ed25519.validatePublicKeyPartial(link, 0))
        assertEquals(deriveKeyLinkAddress(key, vault), Base58.encode(link))
        val data = byteArrayOf(2) + Base58.decode(identity)
        // A link reads only when its owner is the vault program and its tag is 2; another owner or
        // tag 1 gives null.
        assertEquals(identity, readKeyLink(data, vault, vault))
        assertNull(readKeyLink(data, address(), vault))
        assertNull(readKeyLink(byteArrayOf(1) + Base58.decode(identity), vault, vault))
    }

    @Test
    fun cardIsReadForItsKeysAndRefusedOtherwise() {
        val extra = address()
        val target = address()
        // The card layout traced: tag 1, the authority's 32 bytes, an extra-key count of 1 and
        // that key, then rotation flag 1, tier byte 0, a little-endian 64-bit time and the 32-byte
        // target, 108 bytes in all.
        val data = ByteBuffer.allocate(76 + 32).order(ByteOrder.LITTLE_ENDIAN)
            .put(1).put(Base58.decode(key)).put(1).put(Base58.decode(extra))
            .put(1).put(0).putLong(1_700_000_000L).put(Base58.decode(target)).array()

        // The key asked about is the extra one, which still opens the card.
        val card = readIdentityCardForKey(data, vault, vault, identity, extra)
        assertEquals(key, card.authority)
        assertEquals(listOf(extra), card.extraAuthorities)
        val rotation = card.pendingRotation!!
        assertEquals(RotationTier.FAST, rotation.tier)
        assertEquals(1_700_000_000L, rotation.effectiveAt)
        assertEquals(target, rotation.target)
        // Cutting after the extra key and writing flag 0 at byte 66 leaves no pending rotation.
        assertNull(readIdentityCardForKey(data.copyOf(66) + 0, vault, vault, identity, key).pendingRotation)

        // Refused: a key not on the card, an owner other than the vault, a layout cut to 100 bytes
        // inside the target, and tag 2 in place of 1.
        assertFailsWith<CardException> { readIdentityCardForKey(data, vault, vault, identity, address()) }
        assertFailsWith<CardException> { readIdentityCardForKey(data, address(), vault, identity, key) }
        assertFailsWith<CardException> { readIdentityCardForKey(data.copyOf(100), vault, vault, identity, key) }
        assertFailsWith<CardException> { readIdentityCardForKey(byteArrayOf(2) + data.copyOfRange(1, data.size), vault, vault, identity, key) }
    }

    @Test
    fun sponsoredRotationIsCheckedBeforeTheRootSigns() {
        val sponsor = SigningKey.generate()
        val root = SigningKey.generate()
        // The header says two signers and one read-only unsigned key; the first slot holds the
        // sponsor's signature, or 64 zeros when signer is null, and the second stays zero for the
        // root.
        fun tx(keys: List<String>, vararg ix: Triple<Int, List<Int>, ByteArray>, signer: SigningKey? = sponsor): ByteArray {
            val msg = message(listOf(2, 0, 1), keys, *ix)
            return transaction(listOf(signer?.signMessage(msg) ?: ByteArray(64), ByteArray(64)), msg)
        }
        val keys = listOf(sponsor.publicKey(), root.publicKey(), identity, vault)
        // Program key 3, the vault, over keys 2 and 1, the identity and the root, with data 2.
        val rotate = Triple(3, listOf(2, 1), byteArrayOf(2))

        val good = tx(keys, rotate)
        val checked = checkSponsoredRotation(good, identity, root.publicKey(), vault)
        // The checked message is the transaction past its count byte and two 64-byte signatures,
        // from byte 129.
        assertEquals(good.copyOfRange(129, good.size).toList(), checked.message.toList())
        assertEquals(listOf(sponsor.publicKey()), checked.cosignatures.map { it.signer })

        fun refused(tx: ByteArray, root: String = keys[1]) =
            assertFailsWith<SponsoredException> { checkSponsoredRotation(tx, identity, root, vault) }
        // Refused: no sponsor signature, an extra instruction, other instruction data, a root
        // argument naming the sponsor instead, and a transaction cut to 200 bytes.
        refused(tx(keys, rotate, signer = null))
        refused(tx(keys, rotate, Triple(3, listOf(2, 1), byteArrayOf(3))))
        refused(tx(keys, Triple(3, listOf(2, 1), byteArrayOf(3))))
        refused(tx(keys, rotate), root = sponsor.publicKey())
        refused(tx(keys, rotate).copyOf(200))
    }
}
