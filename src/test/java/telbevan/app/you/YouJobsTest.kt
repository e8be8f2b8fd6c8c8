package telbevan.app.you

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.R
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.app.vault.AccountKind
import telbevan.stub.StubServer
import telbevan.stub.StubYou
import java.util.concurrent.Executor

/** The jobs of the native You tab, the acting menu and the inbox, against the stand-in API. */
class YouJobsTest {
    private val server = StubServer().start()
    private val direct = Executor { it.run() }
    private val sessions = PlatformSession()
    private val gate = SessionGate(sessions)
    private val me = SoftwareSigner(SigningKey.generate())
    private val you = YouController(HttpYouApi(), gate, direct, direct)

    @Before
    fun install() {
        server.install()
        server.identities[CARD] = StubServer.Identity(CARD, WALLET, mutableSetOf(me.address)).apply { username = "ada" }
        server.cards.attest(CARD, System.currentTimeMillis() / 1000 + 3600, 0)
    }

    @After
    fun stop() = server.close()

    @Test
    fun ownProfileAndTheNeedsPassAnswer() {
        server.you.bios[WALLET] = "hello"
        you.load(me)
        assertEquals(Load.Ready(OwnProfile("ada", "hello")), you.profile)
        // The pass lapses.
        server.cards.attest(CARD, 0, 0)
        you.load(me, force = true)
        assertEquals(Load.NeedsPass, you.profile)
    }

    @Test
    fun keyNamesAndConnectedApps() {
        server.identities.getValue(CARD).members += "other"
        server.you.keyKinds["other"] = "ledger"
        you.loadKeyNames(me)
        assertEquals(R.string.security_key_ledger, keyNameOf("other", me.address, AccountKind.PASSWORD, you.kinds))

        server.you.apps += StubYou.App(WALLET, "i1", "Notes", true)
        server.you.apps += StubYou.App(WALLET, "i2", null, false)
        you.loadApps(me)
        assertEquals(listOf("i1", "i2"), (you.apps as Load.Ready).value.map { it.integration })
        you.revokeApp(me, "i1")
        assertEquals(Load.Ready(listOf(HttpYouApi.ConnectedApp(null, false, "i2"))), you.apps)
    }

    @Test
    fun activityListsQuestionsPostsAndSeats() {
        server.you.questions += StubYou.Question("q1", WALLET, "Why?")
        server.you.questions += StubYou.Question("q2", "someone", "How?")
        server.you.answers += StubYou.Answer("q2", WALLET)
        server.you.posts += StubYou.Post("p1", WALLET, "first post", 7)
        server.you.seats += StubYou.Seat(WALLET, "submitted", "post", "t1")
        you.loadActivity(me, "ada", force = true)
        val activity = (you.activity as Load.Ready).value
        assertEquals(
            Load.Ready(HttpYouApi.Dashboard(listOf(HttpYouApi.Question("q1", "Why?")), listOf(HttpYouApi.Answer("q2", "How?")))),
            activity.dashboard,
        )
        assertEquals(Load.Ready(listOf(HttpYouApi.Post("p1", "first post", 7))), activity.posts)
        assertEquals(Load.Ready(listOf(JurySeat("submitted", "post", "t1"))), activity.seats)
    }

    @Test
    fun deletionReadsBlockersConfirmsByTypingAndCancels() {
        server.you.seats += StubYou.Seat(WALLET, "staked", "post", "t1")
        you.startDeletion(me)
        val blocked = you.deletion as YouController.Deletion.Confirm
        assertEquals(mapOf("jury_seats" to 1), blocked.preview.blockers)
        you.cancelDeletion()
        assertEquals(YouController.Deletion.Idle, you.deletion)

        server.you.seats.clear()
        you.startDeletion(me)
        val confirm = you.deletion as YouController.Deletion.Confirm
        assertEquals("delete ada", confirm.preview.confirmText)
        you.confirmDeletion(me, "delete Ada")
        assertTrue((you.deletion as YouController.Deletion.Confirm).problem != null)
        you.confirmDeletion(me, "delete ada")
        assertEquals(YouController.Deletion.Deleted, you.deletion)
        assertTrue(WALLET in server.you.deleted)
    }

    @Test
    fun actingSwitchesBetweenTheWalletAndItsGroups() {
        server.you.groups["g1"] = StubYou.Group("g1", "Gardeners", mutableSetOf(WALLET))
        server.you.groups["g2"] = StubYou.Group("g2", "Others", mutableSetOf("someone"))
        val acting = ActingController(HttpYouApi(), gate, direct, direct)
        val told = mutableListOf<String?>()
        acting.onChange = { told += it }
        acting.load(me)
        assertEquals(listOf("g1"), (acting.groups as Load.Ready).value.map { it.address })
        assertTrue(acting.memberOf("g1"))
        assertFalse(acting.memberOf("g2"))
        acting.set("g1")
        assertEquals("Gardeners", acting.actingName())
        acting.set(null)
        assertEquals(listOf("g1", null), told)
    }

    private companion object {
        const val WALLET = "wallet-ada"
        val CARD: String = Base58.encode(ByteArray(32) { 1 })
    }
}
