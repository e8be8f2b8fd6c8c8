/*
 * Checks LoginLink.parse against a platform origin pinned to a local address. Only a link with
 * that exact scheme, host and port, the /login path and an accepted username query yields a
 * LoginLink.
 */
package telbevan.app.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.NetworkConfig

@RunWith(RobolectricTestRunner::class)
class LoginLinkTest {
    @Before
    fun install() = ActiveNetwork.install(NetworkConfig.DEVNET.copy(platformOrigin = "http://127.0.0.1:8123"))

    @Test
    fun takesTheLoginPathOnThePlatformOriginWithAValidUsername() {
        assertEquals(LoginLink("alice_9"), LoginLink.parse("http://127.0.0.1:8123/login?username=alice_9"))
        // Refused in turn: no link, another port, https, another path, no username, and a username
        // the parser does not accept.
        for (refused in listOf(
            null,
            "http://127.0.0.1:8124/login?username=alice",
            "https://127.0.0.1:8123/login?username=alice",
            "http://127.0.0.1:8123/logout?username=alice",
            "http://127.0.0.1:8123/login",
            "http://127.0.0.1:8123/login?username=Al",
        )) assertNull(refused, LoginLink.parse(refused))
    }
}
