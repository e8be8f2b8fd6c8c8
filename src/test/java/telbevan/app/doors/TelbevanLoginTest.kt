/*
 * Checks username-and-password sign-in end to end on the stub server. Setup registers a password
 * for a new key's card and stores the key sealed under the password's export key. signIn must then
 * recover that key, card and wallet. A second test checks the on-chain lookup of the same card.
 */
package telbevan.app.doors

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import telbevan.app.account.HttpAccountApi
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.ffi.OpaqueException
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.sealPasswordEnvelope
import telbevan.app.ffi.startPasswordRegistration
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.nio.ByteBuffer

class TelbevanLoginTest {
    private val server = StubServer().start()
    private val key = SigningKey.generate()
    private lateinit var card: StubServer.Identity

    @Before
    fun enrol() {
        server.install()
        card = server.identity(key.publicKey(), "alice")
        // The password's registration, as an enrolment makes it, and its envelope stored with a
        // session of the card's key.
        val address = key.publicKey()
        // Registration runs as an enrolment does: the client's request, the server's response
        // keyed by the address's bytes, then finish, which gives the record to upload and the
        // export key.
        val registration = startPasswordRegistration("correct horse")
        val finish = registration.registration.finish(ByteBuffer.wrap(server.opaque.registrationResponse(registration.request, address.toByteArray())))
        server.passwordRecords[address] = finish.upload
        // A session signed by the card's key, whose cookie authorises storing the envelope.
        val session = PlatformSession().forSigner(SoftwareSigner(key))
        // The envelope seals the key under the export key and the card address, so sign-in must
        // reproduce both.
        HttpAccountApi().storePasswordEnvelope(card.address, sealPasswordEnvelope(key, finish.exportKey, card.address), session.cookie)
    }

    @After
    fun stop() = server.close()

    @Test
    fun theUsernameAndPasswordOpenTheStoredKey() {
        val result = TelbevanLogin().signIn("alice", "correct horse")

        assertEquals(key.publicKey(), result.key.publicKey())
        assertEquals(card.address, result.identityAddress)
        assertEquals(card.wallet, result.walletAddress)
        assertThrows(OpaqueException::class.java) { TelbevanLogin().signIn("alice", "wrong horse") }
    }

    @Test
    fun theCardLookupFindsTheKeysCardOnChain() {
        val lookup = CardLookup(SolanaRpc(UrlHttpTransport()))
        val stranger = SigningKey.generate().publicKey()

        // The stranger has no link, so only the card's key is mapped.
        assertEquals(mapOf(key.publicKey() to card.address), lookup.linkedIdentities(listOf(stranger, key.publicKey())))
        assertEquals(true, lookup.verify(card.address, key.publicKey()).isPrimaryAuthority)
        // A random address in the card's place is treated as a broken card.
        assertThrows(BrokenCardException::class.java) { lookup.verify(stranger, key.publicKey()) }
    }
}
