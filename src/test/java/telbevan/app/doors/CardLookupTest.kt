/*
 * Checks CardLookup over the stub chain. Setup writes one card owned by the vault program that
 * names an authority and one member. It also writes a key-link account for each of those keys,
 * pointing back at the card. linkedIdentities maps keys to cards, and verify reads the card for a
 * key and marks whether that key is the authority.
 */
package telbevan.app.doors

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.chain.Endpoints
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.ffi.Base58
import telbevan.app.ffi.CardException
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.deriveKeyLinkAddress
import telbevan.stub.StubChain
import telbevan.stub.StubServer
import kotlin.test.assertFailsWith

class CardLookupTest {
    /**
     * Started and installed in the initialiser, so the accounts written in setup reach the server
     * the lookup talks to.
     */
    private val server = StubServer().start().also { it.install() }
    private val vault = Endpoints.TELBEVAN_VAULT_PROGRAM_ID
    private val cards = CardLookup(SolanaRpc(UrlHttpTransport()))
    private val addresses = List(4) { SigningKey.generate().publicKey() }
    private val authority = addresses[0]
    private val member = addresses[1]
    private val stranger = addresses[2]
    private val identity = addresses[3]

    @Before
    fun accounts() {
        // The card and its two key links, in the layouts the ffi readers document.
        server.chain.accounts[identity] = StubChain.Account(
            vault, byteArrayOf(1) + Base58.decode(authority) + 1 + Base58.decode(member) + 0,
        )
        // Each link sits at the address derived from its key and the vault, holding tag 2 and the
        // card's address.
        for (key in listOf(authority, member)) {
            server.chain.accounts[deriveKeyLinkAddress(key, vault)] = StubChain.Account(vault, byteArrayOf(2) + Base58.decode(identity))
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun linkedKeysFindTheirCardAndTheAuthorityIsPrimary() {
        // The stranger has no link and is left out of the map rather than mapped to null.
        assertEquals(mapOf(authority to identity, member to identity), cards.linkedIdentities(listOf(stranger, authority, member)))
        assertTrue(cards.verify(identity, authority).isPrimaryAuthority)
        assertFalse(cards.verify(identity, member).isPrimaryAuthority)
        // An empty list of keys gives an empty map.
        assertEquals(emptyMap<String, String>(), cards.linkedIdentities(emptyList()))
    }

    @Test
    fun aMissingOrForeignCardIsRefused() {
        // A real card that does not list the key fails with CardException.
        assertFailsWith<CardException> { cards.verify(identity, stranger) }
        // An address with no account behind it fails as a broken card, a different exception from
        // a key missing on a real card.
        assertFailsWith<BrokenCardException> { cards.verify(stranger, authority) }
    }
}
