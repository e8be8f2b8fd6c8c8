/*
 * Runs the You, acting and inbox controllers against the stub server, with inline executors so
 * each load has ended by the time the call returns. It covers sessions for hardware keys, a
 * failing part of a load, and answers arriving after clear. It also covers the pure rules
 * VerifiedState.of and keyNameOf.
 */
package telbevan.app.you

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.R
import telbevan.app.ffi.SigningKey
import telbevan.app.inbox.HttpInboxApi
import telbevan.app.inbox.InboxController
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.app.signer.TextSigner
import telbevan.app.vault.AccountKind
import telbevan.stub.StubServer
import telbevan.stub.StubYou
import java.util.concurrent.Executor

/** How the native screens' loads end, and the rules they rest on. */
class LoadTest {
    private val server = StubServer().start()
    private val direct = Executor { it.run() }
    private val sessions = PlatformSession()
    private val me = SoftwareSigner(SigningKey.generate())
    /**
     * Both executors run inline, so loadApps and loadActivity set their results before returning.
     */
    private val you = YouController(HttpYouApi(), SessionGate(sessions), direct, direct)

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun aHardwareKeyWithoutASessionWaitsForATap() {
        // Behaves as the software signer in every way except that it reports itself as hardware.
        val ledger = object : TextSigner by me {
            override val hardware = true
        }
        // With no session yet, a hardware key is not asked to sign on its own; the load waits as
        // NeedsDevice.
        you.loadApps(ledger)
        assertEquals(Load.NeedsDevice, you.apps)
        // force allows the signing, which mints a session and completes the load.
        you.loadApps(ledger, force = true)
        assertEquals(Load.Ready(emptyList<HttpYouApi.ConnectedApp>()), you.apps)
        // Once the tap has signed a session in, the next reads use it without asking again.
        you.loadActivity(ledger, null)
        assertTrue(you.activity is Load.Ready)
    }

    @Test
    fun aPartThatFailsLeavesTheOthersAndADeadSessionIsMintedAgain() {
        // Mints a session for me, then makes the server forget it, so the next read meets a dead
        // session.
        sessions.forSigner(me)
        server.sessions.clear()
        you.loadActivity(me, "nobody", force = true)
        val activity = (you.activity as Load.Ready).value
        assertEquals(Load.Ready(HttpYouApi.Dashboard(emptyList(), emptyList())), activity.dashboard)
        // Only posts fails; the dashboard and seats still load, each part ending on its own.
        assertTrue(activity.posts is Load.Failed)
        assertEquals(Load.Ready(emptyList<JurySeat>()), activity.seats)
        // Without a pass the groups need one; with the API gone, a read fails.
        val acting = ActingController(HttpYouApi(), SessionGate(sessions), direct, direct)
        acting.load(me)
        assertEquals(Load.NeedsPass, acting.groups)
        // With the server closed, a read ends as Failed instead of throwing.
        server.close()
        you.loadApps(me)
        assertTrue(you.apps is Load.Failed)
    }

    @Test
    fun anAnswerToACallMadeBeforeClearIsDropped() {
        val queued = ArrayDeque<Runnable>()
        // Queues work instead of running it, so every answer arrives only after clear.
        val later = Executor { queued += it }
        val you = YouController(HttpYouApi(), SessionGate(sessions), later, direct)
        val inbox = InboxController(HttpInboxApi(), SessionGate(sessions), later, direct)
        server.you.inbox(me.address) += StubYou.Item("/inbox", "reply", null, null, null)
        you.loadApps(me)
        inbox.open(me)
        inbox.refreshCount(me)
        you.clear()
        inbox.clear()
        // Runs the queued answers in order; each must find its controller cleared and leave it
        // Idle.
        while (queued.isNotEmpty()) queued.removeFirst().run()
        assertEquals(Load.Idle, you.apps)
        assertEquals(Load.Idle, inbox.list)
        assertNull(inbox.unread)
    }

    @Test
    fun verifiedStateBounds() {
        assertEquals(VerifiedState.Lapsed, VerifiedState.of(100, 100))
        // One second still left counts as 1 hour, so hours round up.
        assertEquals(VerifiedState.Hours(1), VerifiedState.of(101, 100))
        // 86 399 s is still counted in hours (24); 86 400 s is the first value counted as 1 day.
        assertEquals(VerifiedState.Hours(24), VerifiedState.of(100 + 86_399, 100))
        assertEquals(VerifiedState.Days(1), VerifiedState.of(100 + 86_400, 100))
        // Just under three days counts as 2, so days round down.
        assertEquals(VerifiedState.Days(2), VerifiedState.of(100 + 3 * 86_400 - 1, 100))
    }

    @Test
    fun keyNames() {
        val kinds = mapOf("k" to "seed", "t" to "ledger")
        // When the first two arguments match, the account kind decides: SEED gives the seed name,
        // UNKNOWN gives this app.
        assertEquals(R.string.security_key_seed, keyNameOf("t", "t", AccountKind.SEED, kinds))
        assertEquals(R.string.security_key_this_app, keyNameOf("t", "t", AccountKind.UNKNOWN, kinds))
        // Otherwise the kinds map decides: "k" maps to seed, while "x" is not in the map and gives
        // other.
        assertEquals(R.string.security_key_seed, keyNameOf("k", "t", AccountKind.LEDGER, kinds))
        assertEquals(R.string.security_key_other, keyNameOf("x", "t", AccountKind.LEDGER, kinds))
    }
}
