/*
 * CheckHandoff.parse accepts only an https link whose path is /handoff/ followed by a single
 * non-empty token. It yields that token and the host as serverName; every other input, null
 * included, gives null.
 */
package telbevan.app.verify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CheckHandoffTest {
    @Test
    fun takesOnlyAnHttpsHandoffLinkWithItsToken() {
        val handoff = CheckHandoff.parse("https://platform.example/handoff/abc123")!!
        assertEquals("abc123", handoff.token)
        assertEquals("platform.example", handoff.serverName)
        for (link in listOf(null, "", "http://platform.example/handoff/abc", "https://platform.example/handoff/",
            "https://platform.example/login/abc", "https://platform.example/handoff/abc/more", "not a link at all")) {
            // The link is passed as the assertion message, so a failure names the case that was
            // wrongly accepted.
            assertNull(link, CheckHandoff.parse(link))
        }
    }
}
