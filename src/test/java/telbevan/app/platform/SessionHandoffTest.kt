/*
 * Exercises how SessionHandoff places and expires the session cookie, using a recording cookie
 * sink. It also covers the pure rules behind it: when a signed-out page is renewed, which cookie
 * domain is used, and how SessionAgreement weighs the page's wallet against the app's.
 */
package telbevan.app.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionHandoffTest {
    private val jar = mutableListOf<Pair<String, String>>()
    private val logged = mutableListOf<String>()
    private var takes = true
    /**
     * Records each URL and cookie and reports acceptance from takes, so a test can make every
     * cookie be refused.
     */
    private val cookies = object : SessionHandoff.Cookies {
        override fun set(url: String, cookie: String, done: (Boolean) -> Unit) {
            jar += url to cookie
            done(takes)
        }

        override fun flush() {}
    }
    private val handoff = SessionHandoff("https://api.example/v1", cookies) { logged += it }

    /**
     * Returns the reload flag the handoff passes to its callback. The !! fails the test if that
     * callback has not run by the time give returns.
     */
    private fun give(cookie: String, wallet: String, renew: Boolean = false): Boolean {
        var reload: Boolean? = null
        handoff.give(cookie, wallet, "example", renew) { reload = it }
        return reload!!
    }

    @Test
    fun theCookieGoesToTheApiUnderItsScopeAndPagesReloadForANewWallet() {
        // The first wallet W1 reloads and a new cookie for the same wallet does not. A switch to
        // W2 reloads, and so does asking to renew even with W2 unchanged.
        assertTrue(give("sid=1", "W1"))
        assertEquals("https://api.example/v1" to "sid=1; Domain=example; Path=/; HttpOnly; SameSite=Lax; Secure", jar.last())
        assertFalse(give("sid=2", "W1"))
        assertTrue(give("sid=3", "W2"))
        assertTrue(give("sid=3", "W2", renew = true))
    }

    @Test
    fun aRefusedCookieIsLogged() {
        takes = false
        give("sid=1", "W1")
        assertEquals(1, logged.size)
    }

    @Test
    fun takingBackExpiresTheCookieHostOnlyAndUnderItsDomain() {
        // With nothing handed over there is nothing to expire, so no cookie is set.
        handoff.takeBack("example")
        assertTrue(jar.isEmpty())
        give("sid=1", "W1")
        jar.clear()
        handoff.takeBack("example")
        // After a handoff, two expirations follow: one host-only and one under the domain, so a
        // cookie set either way is cleared.
        assertEquals(
            listOf(
                "sid=; Max-Age=0; Path=/; HttpOnly; SameSite=Lax; Secure",
                "sid=; Max-Age=0; Domain=example; Path=/; HttpOnly; SameSite=Lax; Secure",
            ),
            jar.map { it.second },
        )
        // The next handoff is a new session for the pages.
        assertTrue(give("sid=2", "W1"))
    }

    @Test
    fun aSignedOutPageIsRenewedOnceAfterAHandoff() {
        val out = PageSession(signedIn = false, wallet = null)
        // Renewal happens only for a signed-out page, after a handoff, and before any renewal. A
        // signed-in page never renews.
        assertTrue(SessionHandoff.shouldRenew(out, handedOver = true, renewed = 0))
        assertFalse(SessionHandoff.shouldRenew(out, handedOver = true, renewed = 1))
        assertFalse(SessionHandoff.shouldRenew(out, handedOver = false, renewed = 0))
        assertFalse(SessionHandoff.shouldRenew(PageSession(true, "W1"), handedOver = true, renewed = 0))
        // A domain is returned only when known is true.
        assertEquals(null, SessionHandoff.scopeFor(known = false, domain = "example"))
        assertEquals("example", SessionHandoff.scopeFor(known = true, domain = "example"))
    }

    @Test
    fun aPageSignedInAsAnotherWalletDisagrees() {
        val page = { wallet: String -> PageSession(true, wallet) }
        // A page wallet that matches either the first or the second id agrees, and any other
        // wallet disagrees. UNKNOWN comes from a false flag, a signed-out page, or no page report
        // at all.
        assertEquals(Agreement.SAME, SessionAgreement.compare("W1", "I1", true, page("W1")))
        assertEquals(Agreement.SAME, SessionAgreement.compare("W1", "I1", true, page("I1")))
        assertEquals(Agreement.DIFFERENT, SessionAgreement.compare("W1", "I1", true, page("W2")))
        assertEquals(Agreement.UNKNOWN, SessionAgreement.compare("W1", null, false, page("W2")))
        assertEquals(Agreement.UNKNOWN, SessionAgreement.compare("W1", "I1", true, PageSession(false, null)))
        assertEquals(Agreement.UNKNOWN, SessionAgreement.compare("W1", "I1", true, null))
    }
}
