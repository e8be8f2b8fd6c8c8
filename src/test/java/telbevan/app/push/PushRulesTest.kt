/*
 * Checks four rules without Android. PushPayload.parse keeps unknown kinds but drops paths that
 * PlatformOrigin.safePath refuses. PushSubscription's claims change with every field and differ
 * between registering and removing. The server accepts a subscription only when it is signed by
 * the claimed key over the registration claim, and PushEndpointStore.wake lets one wake through
 * per interval.
 */
package telbevan.app.push

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import telbevan.app.ffi.SigningKey
import telbevan.app.net.ApiException
import telbevan.app.net.Http
import telbevan.app.platform.PlatformOrigin
import telbevan.stub.StubServer
import java.nio.file.Files

/** The payload's reading, the signed claims as the server checks them, and the wake's pacing. */
class PushRulesTest {
    /**
     * Started and installed at construction, so every test talks to this server.
     */
    private val server = StubServer().start().also { it.install() }

    @After
    fun stop() = server.close()

    @Test
    fun aPayloadKeepsAnUnknownKindAndDropsAPathThatWouldLeave() {
        val origin = PlatformOrigin("https://platform.example")
        // The origin's safePath serves as the filter applied to each payload's path.
        fun parse(json: String) = PushPayload.parse(json.toByteArray(), origin::safePath)

        val unknown = parse("""{"kind":"something_new","path":"/post/7"}""")!!
        assertEquals("something_new", unknown.kind)
        assertEquals("/post/7", unknown.path)
        // A path that would leave the origin becomes null while the payload itself survives.
        assertNull(parse("""{"kind":"reply","path":"//evil.example/x"}""")!!.path)
        assertNull(parse("""{"kind":"reply","path":"https://evil.example/"}""")!!.path)
        // Without a kind, or when the bytes are not JSON, there is no payload at all.
        assertNull(parse("""{"path":"/post/7"}"""))
        assertNull(parse("not json"))
    }

    @Test
    fun theClaimsBindEveryFieldAndTheirPurpose() {
        val claim = PushSubscription.Claim("https://push.example/a", "p", "s", "addr", "card")
        val registration = PushSubscription.registrationClaim(claim).toList()
        // Registration and removal over the same fields give different bytes, so one signature
        // cannot stand for the other.
        assertFalse(registration == PushSubscription.removalClaim(claim).toList())
        // The fields are length-prefixed: moving a character from one to the next is another claim.
        val shifted = PushSubscription.Claim("https://push.example/a", "ps", "", "addr", "card")
        assertFalse(registration == PushSubscription.registrationClaim(shifted).toList())
        // Changing only the endpoint, or only the identity, also changes the claim.
        for (other in listOf(
            PushSubscription.Claim("https://push.example/b", "p", "s", "addr", "card"),
            PushSubscription.Claim("https://push.example/a", "p", "s", "addr", "other"),
        )) assertFalse(registration == PushSubscription.registrationClaim(other).toList())
    }

    @Test
    fun theServerTakesOnlyTheClaimsTheKeySigned() {
        val key = SigningKey.generate()
        // The claim's address is this key's public key, so only this key's signature over the
        // registration claim should be accepted.
        val claim = PushSubscription.Claim("https://push.example/a", "p", "s", key.publicKey(), "card")
        val http = Http()
        // Returns the HTTP status of the ApiException.Rejected that the post is required to throw.
        fun rejected(body: Map<String, Any?>, path: String) =
            assertThrows(ApiException.Rejected::class.java) { http.postJson(path, body) }.status

        // A removal's signature does not subscribe, nor does another key's.
        val removal = key.signMessage(PushSubscription.removalClaim(claim))
        assertEquals(401, rejected(PushSubscription.registerBody(claim, removal), PushApi.SUBSCRIBE_PATH))
        val stranger = SigningKey.generate().signMessage(PushSubscription.registrationClaim(claim))
        assertEquals(401, rejected(PushSubscription.registerBody(claim, stranger), PushApi.SUBSCRIBE_PATH))

        // A correctly signed subscribe stores the subscription under its endpoint with the claimed
        // identity, and unsubscribe empties the table.
        PushApi().subscribe(claim, key)
        assertEquals("card", server.push.subscriptions.getValue(claim.endpoint).identity)
        PushApi().unsubscribe(claim, key)
        assertTrue(server.push.subscriptions.isEmpty())

        // The server's key, and its word that push is off.
        assertEquals(server.push.vapidPublicKey, PushApi().vapidPublicKey())
        server.push.off = true
        // With push off, the key lookup gives null rather than throwing.
        assertNull(PushApi().vapidPublicKey())
    }

    @Test
    fun wakesInABurstLookOnce() {
        val store = PushEndpointStore(Files.createTempDirectory("push").toFile())
        // With an interval of 60 000, a wake 30 000 later is held back and one exactly 60 000
        // later passes. A time before the last wake passes too.
        assertTrue(store.wake(1_000_000, 60_000))
        assertFalse(store.wake(1_030_000, 60_000))
        assertTrue(store.wake(1_060_000, 60_000))
        // A clock set back does not silence the wakes until it catches up.
        assertTrue(store.wake(5_000, 60_000))
    }
}
