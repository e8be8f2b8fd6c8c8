/*
 * Drives MainActivity under Robolectric against StubServer. Each test first fills the server's You
 * state: bios, followers, keys, apps, activity, seats, groups or inbox. Then start() imports a
 * fixed seed phrase, sets a PIN and opens the You tab. The test then checks what the native screen
 * shows and what the server or the web pages end up holding. The field initialisers start the
 * server and derive the account's key before install() runs. Paths opened in the web pages are
 * read back through reflection on MainActivity's private web field.
 */
package telbevan.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telbevan.app.ffi.Base58
import telbevan.app.ffi.Seed
import telbevan.app.platform.AppRoutes
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubCards
import telbevan.stub.StubServer
import telbevan.stub.StubYou
import telbevan.stub.identity

/**
 * The jobs of the native You tab, the acting menu and the inbox, each from the start: an account
 * imported on MainActivity under a PIN, its card and pass on the stand-in chain.
 */
@RunWith(RobolectricTestRunner::class)
class YouTabTest {
    /**
     * Started at construction so its identities and cards exist before setup; install() later
     * points the app at it.
     */
    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    /**
     * The public key of account 0 from the phrase with an empty passphrase, the same key the
     * seed-phrase import arrives at, which is why the card below is registered under it.
     */
    private val key = Seed.fromPhrase(phrase, "").use { it.deriveSolanaKey(0u) }.publicKey()
    private val card = server.identity(key, "ada")
    private val you = server.you
    private lateinit var activity: MainActivity
    private lateinit var screen: TestScreen

    @Before
    fun install() {
        AndroidKeyStoreStandIn.install()
        server.install()
        // Attests the card until one day from now, counted in seconds since the epoch as the
        // current second plus 86,400.
        server.cards.attest(card.address, System.currentTimeMillis() / 1000 + 86_400, 5)
    }

    @After
    fun stop() {
        TestScreen.closeWindows()
        server.close()
    }

    /** Imports the account, sets its PIN and opens the You tab. */
    private fun start() {
        // setup() carries the activity through create, start and resume, so the doors screen can
        // be awaited at once.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = TestScreen(activity)
        // Each await guards the next click: doors, log in, seed phrase, import, continue, the PIN
        // typed twice, and only after set-up does the tab bar with You appear.
        assertTrue(screen.awaits(s(R.string.doors_title)))
        screen.click(s(R.string.doors_log_in_button))
        screen.click(s(R.string.doors_seed_phrase_button))
        screen.type(s(R.string.import_label), phrase)
        screen.click(s(R.string.import_button))
        assertTrue(screen.awaits(s(R.string.import_continue_button)))
        screen.click(s(R.string.import_continue_button))
        screen.type(s(R.string.pin_label), "123456")
        screen.type(s(R.string.pin_again_label), "123456")
        screen.click(s(R.string.set_up_button))
        assertTrue(screen.awaits(s(R.string.tab_you)))
        screen.click(s(R.string.tab_you))
        assertTrue(screen.awaits(s(R.string.you_handle, "ada")))
    }

    @Test
    fun ownProfileWithItsFollowLists() {
        you.bios[card.wallet] = "hello"
        // Thirty-one followers, fan00 to fan30, each a known identity with a username, so the list
        // can show their names.
        for (fan in (0..30).map { "fan%02d".format(it) }) {
            server.identities[fan] = StubServer.Identity(fan, fan, mutableSetOf()).apply { username = fan }
            you.follow(fan, card.wallet)
        }
        start()
        assertTrue(screen.awaits("hello"))
        // The follower count, 31.
        assertTrue(screen.awaits("31"))
        screen.click(s(R.string.profile_show_list))
        // The first page ends at fan29, so followers come 30 to a page; one press of more brings
        // the 31st, and the button then goes since nothing is left.
        assertTrue(screen.awaits("fan29"))
        assertFalse(screen.shows("fan30"))
        screen.click(s(R.string.profile_list_more))
        assertTrue(screen.awaits("fan30"))
        assertFalse(screen.shows(s(R.string.profile_list_more)))
    }

    @Test
    fun keyNamesOnTheCardAndConnectedApps() {
        // A second key of 32 bytes all set to 3, added to the card as an extra authority and
        // tagged ledger on the server.
        val other = Base58.encode(ByteArray(32) { 3 })
        server.cards.put(card.address, StubCards.Card(key, listOf(other), null))
        card.members += other
        you.keyKinds[other] = "ledger"
        you.apps += StubYou.App(card.wallet, "i1", "Notes", true)
        start()
        // The key this phone imported is marked as used here with the seed label, while the other
        // key shows its ledger label.
        assertTrue(screen.awaits(s(R.string.security_key_used_here, s(R.string.security_key_seed))))
        assertTrue(screen.awaits(s(R.string.security_key_ledger)))
        assertTrue(screen.awaits("Notes"))
        // Revoking the one connected app empties both the screen's list and the server's.
        screen.click(s(R.string.security_app_revoke))
        assertTrue(screen.awaits(s(R.string.security_apps_none)))
        assertTrue(you.apps.isEmpty())
    }

    @Test
    fun activityLinksIntoThePlatform() {
        you.questions += StubYou.Question("q1", card.wallet, "Why?")
        you.posts += StubYou.Post("p1", card.wallet, "first post", 7)
        you.seats += StubYou.Seat(card.wallet, "submitted", "post", "t1")
        start()
        // Each pair is a link on the You tab and the path it should open in a web page; the post's
        // path carries its hill, 7.
        for ((link, path) in listOf(
            "Why?" to "/question/q1",
            "first post" to "/post/p1?hill=7",
            s(R.string.activity_seat_submitted, "post") to "/jury/tasks/t1",
        )) {
            // Returns to You before each link, since the previous tap opened another page; the
            // activity section is expanded only when the link is not already shown.
            screen.click(s(R.string.tab_you))
            if (!screen.shows(link)) screen.click(s(R.string.activity_show))
            assertTrue(screen.awaits(link))
            screen.click(link)
            // Searches every web page's current path, as a link may open on any surface.
            assertTrue(path in paths())
        }
    }

    @Test
    fun deletionReadsWhatBlocksItConfirmsByTypingAndCancels() {
        you.seats += StubYou.Seat(card.wallet, "staked", "post", "t1")
        start()
        screen.click(s(R.string.gear_title))
        screen.click(s(R.string.delete_start))
        // One staked jury seat blocks deletion, and the screen names the blocker with its count.
        assertTrue(screen.awaits(s(R.string.delete_blocker, "jury seats", 1)))
        screen.click(s(R.string.review_cancel))
        // With the blocker gone, the second start reaches the typed confirmation, which asks for
        // delete followed by the username.
        you.seats.clear()
        screen.click(s(R.string.delete_start))
        assertTrue(screen.awaits(s(R.string.delete_type, "delete ada")))
        screen.type(null, "delete ada")
        screen.click(s(R.string.delete_confirm))
        assertTrue(screen.awaits(s(R.string.delete_done, s(R.string.brand_name))))
        assertTrue(card.wallet in you.deleted)
    }

    @Test
    fun actingSwitchesBetweenTheWalletAndItsGroupAsPagesRoute() {
        // g1 holds the wallet and g2 does not, so only Gardeners is offered as a group to act as.
        you.groups["g1"] = StubYou.Group("g1", "Gardeners", mutableSetOf(card.wallet))
        you.groups["g2"] = StubYou.Group("g2", "Others", mutableSetOf("someone"))
        // One unread inbox item pointing at /profile, used later to switch back to acting as
        // oneself.
        you.inbox(card.wallet) += StubYou.Item("/profile", "follower", null, "see your profile", null)
        start()
        val me = s(R.string.acting_self_handle, "ada")
        assertTrue(screen.awaits(s(R.string.acting_as, me)))
        // The groups the wallet belongs to; a group's page is acted as that group on the web You.
        assertTrue(screen.awaits("Gardeners"))
        assertFalse(screen.shows("Others"))
        screen.click("Gardeners")
        assertTrue(screen.awaits(s(R.string.acting_as, "Gardeners")))
        assertEquals("/group/g1", web().view(AppRoutes.Surface.YOU).currentPath)
        // One's own profile is opened as the wallet again.
        screen.click(app.resources.getQuantityString(R.plurals.inbox_bell_unread, 1, 1))
        assertTrue(screen.awaits("see your profile"))
        screen.click("see your profile")
        assertTrue(screen.awaits(s(R.string.acting_as, me)))
        assertTrue(screen.awaits(s(R.string.you_handle, "ada")))
    }

    @Test
    fun inboxOpensPagesCountsAndOpensARowsPath() {
        val items = you.inbox(card.wallet)
        // Thirty-one items; the first is a reply, and the rest use a kind with no label, which the
        // inbox shows as the unknown kind.
        repeat(31) { i -> items += StubYou.Item("/post/$i", if (i == 0) "reply" else "brand_new", "fan$i", "text $i", null) }
        start()
        val bell = app.resources.getQuantityString(R.plurals.inbox_bell_unread, 31, 31)
        assertTrue(screen.awaits(bell))
        screen.click(bell)
        assertTrue(screen.awaits(s(R.string.kind_reply)))
        assertTrue(screen.shows(s(R.string.kind_unknown)))
        // Like the follower list, the inbox pages by 30, so text 30 needs one press of more.
        assertFalse(screen.shows("text 30"))
        screen.click(s(R.string.profile_list_more))
        assertTrue(screen.awaits("text 30"))
        assertFalse(screen.shows(s(R.string.profile_list_more)))
        screen.click("text 30")
        assertTrue("/post/30" in paths())
        // After a row is opened, the bell shows its plain label with no count.
        assertTrue(screen.awaits(s(R.string.inbox_bell)))
    }

    /**
     * Reflection on MainActivity's private web field; renaming that field breaks every path check
     * here.
     */
    private fun web() = MainActivity::class.java.getDeclaredField("web").apply { isAccessible = true }.get(activity) as WebPage

    private fun paths() = web().all.map { it.currentPath }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
}
