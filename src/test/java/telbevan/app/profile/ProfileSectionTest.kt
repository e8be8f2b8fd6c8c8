package telbevan.app.profile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import telbevan.app.R
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.SoftwareSigner
import telbevan.stub.StubServer
import java.util.concurrent.Executor

/** The profile section on screen: a hardware key reads on a tap, the open list pages, a 403 says why. */
@RunWith(RobolectricTestRunner::class)
class ProfileSectionTest {
    private val server = StubServer().start()
    private val key = SoftwareSigner(SigningKey.generate())
    private val card = Base58.encode(ByteArray(32) { 1 })
    private val ledger = object : AccountSigner by key {
        override val hardware = true
    }

    @Before
    fun install() {
        server.install()
        server.identities[card] = StubServer.Identity(card, "w", mutableSetOf(key.address)).apply { username = "ada" }
        server.cards.attest(card, System.currentTimeMillis() / 1000 + 3600, 0)
        for (fan in (0..30).map { "fan%02d".format(it) }) {
            server.identities[fan] = StubServer.Identity(fan, fan, mutableSetOf()).apply { username = fan }
            server.you.follow(fan, "w")
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun followersOnATapWithMoreAndTheNeedsVerifiedAnswer() {
        val direct = Executor { it.run() }
        val controller = ProfileController(HttpProfileApi(), PlatformSession(), direct, direct)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ProfileSection(controller, ledger) }
        val screen = Screen(activity)

        assertEquals(ProfileController.State.Idle, controller.state)
        screen.click(activity.getString(R.string.profile_hardware_button))
        assertTrue(screen.shows("31"))
        screen.click(activity.getString(R.string.profile_show_list))
        assertTrue(screen.shows("fan29"))
        assertFalse(screen.shows("fan30"))
        screen.click(activity.getString(R.string.profile_list_more))
        assertTrue(screen.shows("fan30"))
        assertFalse(screen.shows(activity.getString(R.string.profile_list_more)))

        server.cards.attest(card, 0, 0)
        controller.load(ledger)
        assertTrue(screen.shows(activity.getString(R.string.profile_needs_verified)))
    }

    /** Reads and taps the composed screen through its semantics. */
    private class Screen(private val activity: ComponentActivity) {
        private fun root(): SemanticsNode {
            shadowOf(Looper.getMainLooper()).idle()
            fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
        }

        private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

        private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

        fun shows(text: String) = root().all().any { it.text() == text }

        fun click(label: String) {
            val button = root().all().first { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.all().any { it.text() == label } }
            button.config[SemanticsActions.OnClick].action!!.invoke()
        }
    }
}
