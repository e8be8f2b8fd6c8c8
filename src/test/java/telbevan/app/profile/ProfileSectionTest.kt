/*
 * Renders ProfileSection for a key that reports itself as hardware and drives ProfileController
 * against StubServer's HTTP endpoints, with executors that run inline. The first test expects
 * nothing to load until the hardware button is tapped, and a lapsed attestation to show its own
 * message. The second expects a refresh to update the counts while keeping an open follower list,
 * and a failed refresh to leave the shown state alone.
 */
package telbevan.app.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import telbevan.app.R
import telbevan.app.TestScreen
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.SoftwareSigner
import telbevan.stub.StubServer
import java.io.IOException
import java.util.concurrent.Executor

/** The profile section with a hardware key: it reads on a tap, and a lapsed pass is named; a refresh keeps what is shown. */
@RunWith(RobolectricTestRunner::class)
class ProfileSectionTest {
    private val server = StubServer().start()
    private val key = SoftwareSigner(SigningKey.generate())
    /**
     * A card id made from 32 bytes all set to 1, Base58-encoded.
     */
    private val card = Base58.encode(ByteArray(32) { 1 })
    /**
     * Signs with the software key but reports itself as hardware, which is what makes the section
     * wait for a tap.
     */
    private val ledger = object : AccountSigner by key {
        override val hardware = true
    }

    @Before
    fun install() {
        server.install()
        server.identities[card] = StubServer.Identity(card, "w", mutableSetOf(key.address)).apply { username = "ada" }
        // Attested with an expiry one hour from now, counted in seconds.
        server.cards.attest(card, System.currentTimeMillis() / 1000 + 3600, 0)
        // Gives the identity one follower, the "1" shown after the tap.
        server.you.follow("fan", "w")
    }

    @After
    fun stop() {
        TestScreen.closeWindows()
        server.close()
    }

    @Test
    fun aHardwareKeyReadsOnATapAndALapsedPassIsNamed() {
        val direct = Executor { it.run() }
        val controller = ProfileController(HttpProfileApi(), PlatformSession(), direct, direct)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ProfileSection(controller, ledger) }
        val screen = TestScreen(activity)

        assertEquals(ProfileController.State.Idle, controller.state)
        screen.click(activity.getString(R.string.profile_hardware_button))
        assertTrue(screen.shows("1"))

        // An expiry of zero puts the attestation in the past, so the next load shows that
        // verification is needed.
        server.cards.attest(card, 0, 0)
        controller.load(ledger)
        assertTrue(screen.shows(activity.getString(R.string.profile_needs_verified)))
    }

    @Test
    fun aRefreshKeepsTheOpenListAndAFailedOneKeepsTheCounts() {
        val direct = Executor { it.run() }
        var down = false
        val http = HttpProfileApi()
        // Delegates every call to the HTTP API except me, which throws once down is set.
        val api = object : ProfileApi by http {
            override fun me(session: String) = if (down) throw IOException("down") else http.me(session)
        }
        // The follower needs an identity of its own for the opened list to contain it.
        server.identities["fan"] = StubServer.Identity("fan", "fan", mutableSetOf()).apply { username = "fan" }
        val controller = ProfileController(api, PlatformSession(), direct, direct)
        controller.load(key)
        controller.toggle(ProfileController.Panel.FOLLOWERS, key)
        val open = controller.state as ProfileController.State.Ready
        assertEquals(1, open.list!!.people.size)

        server.you.follow("friend", "w")
        controller.load(key)
        // The new follow raises the follower count to two while the open list stays as it was.
        // Once me fails, that same state is kept unchanged.
        assertEquals(open.copy(counts = open.counts.copy(followers = 2)), controller.state)
        down = true
        controller.load(key)
        assertEquals(open.copy(counts = open.counts.copy(followers = 2)), controller.state)
    }
}
