/*
 * Runs PlatformSession and Http against the stub server. forSigner signs the server's challenge,
 * keeps the returned session as current and tells onSession. alive asks whether the server still
 * holds a session. signedIn runs a call with the cookie and mints again when that cookie is
 * refused. Refusals surface as ApiException.Rejected carrying the HTTP status.
 */
package telbevan.app.net

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.ffi.SigningKey
import telbevan.app.signer.SoftwareSigner
import telbevan.app.signer.TextSigner
import telbevan.stub.StubServer

class PlatformSessionTest {
    private val server = StubServer().start()

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun aNonSuccessAnswerIsRejectedWithItsStatus() {
        // An unknown path surfaces as Rejected with 404.
        val missing = assertThrows(ApiException.Rejected::class.java) { Http().getJson("/no/such/path") }
        assertEquals(404, missing.status)
        // A cookie the server never issued gets 401.
        val stranger = assertThrows(ApiException.Rejected::class.java) {
            Http().getJsonWithSession(PlatformSession.CURRENT_PATH, "telbevan_session=forged")
        }
        assertEquals(401, stranger.status)
    }

    @Test
    fun mintsASessionByTheSignedChallengeAndSeesItDie() {
        val signer = SoftwareSigner(SigningKey.generate())
        val sessions = PlatformSession()
        var told: PlatformSession.Session? = null
        sessions.onSession = { told = it }

        val session = sessions.forSigner(signer)

        assertSame(session, sessions.current)
        assertSame(session, told)
        assertEquals(signer.address, session.signer)
        assertEquals(signer.address, session.wallet)
        // The cookie scope is learned once a session is minted; here it has no domain.
        assertTrue(SessionCookieScope.known)
        assertNull(SessionCookieScope.domain)
        // alive has three answers: true while the server holds the session, false after the server
        // forgets it, and null once the server cannot be reached.
        assertEquals(true, sessions.alive(session))
        server.sessions.clear()
        assertEquals(false, sessions.alive(session))
        server.close()
        assertNull(sessions.alive(session))
    }

    @Test
    fun aSignatureByAnotherKeyMintsNothing() {
        val signer = SoftwareSigner(SigningKey.generate())
        // Claims the real signer's address but signs with a different key, so the server's check
        // of the signature fails.
        val impostor = object : TextSigner by SoftwareSigner(SigningKey.generate()) {
            override val address = signer.address
        }
        val sessions = PlatformSession()
        assertEquals(401, assertThrows(ApiException.Rejected::class.java) { sessions.forSigner(impostor) }.status)
        // A failed mint leaves no current session.
        assertNull(sessions.current)
    }

    @Test
    fun signedInMintsAgainWhenTheHeldSessionIsRefused() {
        val signer = SoftwareSigner(SigningKey.generate())
        val sessions = PlatformSession()
        val first = sessions.forSigner(signer).cookie
        // The server forgets every session, so the held cookie will now be refused.
        server.sessions.clear()

        // The block throws on the first, refused cookie; signedIn then mints a new session and
        // runs the block again, and the block returns the cookie it was given.
        val used = sessions.signedIn(signer) { cookie ->
            Http().getJsonWithSession(PlatformSession.CURRENT_PATH, cookie)
            cookie
        }

        assertNotEquals(first, used)
        assertEquals(used, sessions.current?.cookie)
    }
}
