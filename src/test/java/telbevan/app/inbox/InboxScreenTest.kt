package telbevan.app.inbox

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import telbevan.app.InboxScreen
import telbevan.app.R
import telbevan.app.TestScreen
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.app.you.SessionGate
import telbevan.stub.StubServer
import telbevan.stub.StubYou
import java.util.concurrent.Executor

/** The inbox on screen: opened, paged, its count refreshed, a row opening its path. */
@RunWith(RobolectricTestRunner::class)
class InboxScreenTest {
    private val server = StubServer().start()
    private val me = SoftwareSigner(SigningKey.generate())

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun opensPagesCountsAndOpensARowsPath() {
        val items = server.you.inbox(me.address)
        repeat(31) { i -> items += StubYou.Item("/post/$i", if (i == 0) "reply" else "brand_new", "fan$i", "text $i", null) }
        val direct = Executor { it.run() }
        val inbox = InboxController(HttpInboxApi(), SessionGate(PlatformSession()), direct, direct)
        inbox.refreshCount(me)
        assertEquals(31, inbox.unread)

        val opened = mutableListOf<String>()
        var left = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { InboxScreen(inbox, me, { opened += it }, { left = true }) }
        val screen = TestScreen(activity)
        assertTrue(screen.shows(activity.getString(R.string.kind_reply)))
        assertTrue(screen.shows(activity.getString(R.string.kind_unknown)))
        assertFalse(screen.shows("text 30"))
        assertEquals(1, inbox.unread)

        screen.click(activity.getString(R.string.profile_list_more))
        assertTrue(screen.shows("text 30"))
        assertFalse(screen.shows(activity.getString(R.string.profile_list_more)))
        assertEquals(0, inbox.unread)

        screen.click("text 30")
        assertEquals(listOf("/post/30"), opened)
        assertTrue(left)
    }
}
