/*
 * Checks how PlatformOrigin normalises its configured origin and takes a path only from URLs with
 * the same scheme, host and port. It also checks how navigations are sorted into four outcomes and
 * that only plain absolute paths are accepted.
 */
package telbevan.app.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PlatformOriginTest {
    /**
     * Given a mixed-case host and the explicit default port, which the first assertion expects
     * lowercased and without ":443".
     */
    private val origin = PlatformOrigin("https://Platform.Example:443")

    @Test
    fun pathsKeepTheQueryAndOnlyTheOriginHasThem() {
        assertEquals("https://platform.example", origin.origin)
        // The fragment "#top" is dropped while the query stays, and a bare origin yields "/".
        assertEquals("/post/7?hill=2", origin.pathOf("https://platform.example/post/7?hill=2#top"))
        assertEquals("/", origin.pathOf("https://platform.example"))
        // These differ from the origin in scheme, in port, or in host (only by a longer ending),
        // so none of them gives a path.
        assertNull(origin.pathOf("http://platform.example/"))
        assertNull(origin.pathOf("https://platform.example:8443/"))
        assertNull(origin.pathOf("https://platform.example.evil/"))
        assertFalse(origin.isPlatform(null))
    }

    @Test
    fun navigationsStayGoToTheBrowserAnAppOrNowhere() {
        assertEquals(Navigation.STAY, origin.navigation("https://platform.example/jury"))
        assertEquals(Navigation.BROWSER, origin.navigation("https://elsewhere.example/a"))
        assertEquals(Navigation.HAND_OFF, origin.navigation("mailto:someone@example.org"))
        assertEquals(Navigation.BLOCK, origin.navigation("javascript:alert(1)"))
        assertEquals(Navigation.BLOCK, origin.navigation("intent://x#Intent;end"))
        assertEquals(Navigation.BLOCK, origin.navigation("file:///data/data"))
    }

    @Test
    fun onlyPlainPathsAreSafe() {
        assertEquals("/post/7?hill=2", origin.safePath("/post/7?hill=2"))
        // Protocol-relative, backslash, absolute, relative, newline and space forms must all give
        // null. Each input also serves as the assertion's failure message.
        for (unsafe in listOf("//evil.example/x", "/\\evil.example", "https://evil.example/", "post/7", "/a\nb", "/a b")) {
            assertNull(unsafe, origin.safePath(unsafe))
        }
    }
}
