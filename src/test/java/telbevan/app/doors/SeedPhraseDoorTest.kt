package telbevan.app.doors

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.ffi.Seed
import telbevan.stub.StubServer
import telbevan.stub.identity

class SeedPhraseDoorTest {
    private val server = StubServer().start()
    private val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    private val door = SeedPhraseDoor(CardLookup(SolanaRpc(UrlHttpTransport())))

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun thePhraseWithItsPassphraseAndIndexOpensItsKeyAndFindsItsCard() {
        val expected = Seed.fromPhrase(phrase, "TREZOR").use { it.deriveSolanaKey(2u) }.publicKey()
        val card = server.identity(expected)

        val opened = door.open(phrase, "TREZOR", 2u)
        assertEquals(expected, opened.key.publicKey())
        assertEquals(card.address, opened.card?.identityAddress)
        assertEquals(true, opened.card?.isPrimaryAuthority)

        // Another index is another key, on no card: offered alone.
        val alone = door.open(phrase, "TREZOR", 0u)
        assertFalse(alone.key.publicKey() == expected)
        assertNull(alone.card)
    }
}
