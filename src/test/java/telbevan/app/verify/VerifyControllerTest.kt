package telbevan.app.verify

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telbevan.app.account.HttpAccountApi
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.TelbevanLogin
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.app.verify.VerifyController.DonationProblem
import telbevan.app.verify.VerifyController.State
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.nio.file.Files
import java.util.concurrent.Executors

/** Each job from its offer, as MainActivity wires the controller, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class VerifyControllerTest {
    private val server = StubServer().start()
    private val background = Executors.newSingleThreadExecutor()
    // The controller's timers may still post to it after a test; as the app's main thread, it is never shut.
    private val main = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val camera = object : CameraPermission {
        override fun granted() = true
        override fun request() = Unit
    }
    private val key = SigningKey.generate()
    private val signer = SoftwareSigner(key)
    private var identityChanged = 0
    private val recovered = mutableListOf<Recovery.Opened>()
    private val created = mutableListOf<NewAccount>()
    private lateinit var verify: VerifyController

    @Before
    fun start() {
        server.install()
        val api = HttpVerificationApi()
        val rpc = SolanaRpc(UrlHttpTransport())
        val landing = PassLanding(rpc)
        val accounts = HttpAccountApi()
        verify = VerifyController(
            api, HttpDonationApi(), landing, Enrolment(api, landing, accounts), Renewal(api, landing),
            Recovery(api, rpc), PlatformSession(), accounts, CameraCapture(RuntimeEnvironment.getApplication()),
            camera, background, main, { identityChanged++ }, { recovered += it }, { created += it },
        )
    }

    @After
    fun stop() {
        server.close()
        background.shutdown()
    }

    @Test
    fun enrolsWithAUsernameAndLandsThePass() {
        on { verify.offerEnrolment(signer) }
        on { verify.useUsername("alice") }
        waitFor { verify.state == State.Intro(Purpose.ENROLL) }
        capture()
        val passed = await { verify.state as? State.Passed }
        assertEquals(VerifyController.Outcome.ENROLLED, passed.outcome)
        assertTrue(passed.landed)
        assertEquals("alice", passed.account?.username)
        val identity = server.identityOf(signer.address)!!
        assertEquals(identity.address, passed.identity)
        assertEquals("alice", identity.username)
        assertNotNull(server.chain.accounts[server.checks.attestationOf(identity.address)])
        assertEquals(1, identityChanged)

        // Leaving the passed page offers its pictures, under the terms the API has in force.
        on { verify.done() }
        val offer = (verify.state as State.Donate).status
        assertEquals("1" to 0, offer.consentVersion to offer.donations)
        on { verify.donate(DonationAttributes(3, "25-34")) }
        waitFor { verify.state == State.Idle }
        val given = server.donations.given.getValue(identity.address).single()
        assertEquals(listOf(3, "25-34"), listOf(given.tone, given.ageBand))
    }

    @Test
    fun renewsTheCardAndReopensThePageThatAsked() {
        val card = enrolled()
        var reopened = false
        on { verify.offerRenewal(signer, card) { reopened = true } }
        capture()
        val passed = await { verify.state as? State.Passed }
        assertEquals(VerifyController.Outcome.RENEWED, passed.outcome)
        assertTrue(passed.landed)
        assertFalse(reopened)
        on { verify.done() }
        assertFalse(reopened)
        on { verify.skipDonation() }
        waitFor { reopened && verify.state == State.Idle }
        assertTrue(server.donations.letGo.isEmpty())
    }

    @Test
    fun aSignupOfferClaimsAUsernameRegistersThePasswordAndHandsTheAccountBack() {
        server.identity(SoftwareSigner(SigningKey.generate()).address, "carol")
        val account = NewAccount(signer, "correct horse", key)
        on { verify.offerSignup(account) }
        assertTrue(verify.keepsAccountAcrossStop())
        on { verify.claimUsername("carol") }
        assertEquals("carol", await { (verify.state as? State.ClaimUsername)?.takeIf { !it.working } }.taken)
        on { verify.claimUsername("bob") }
        waitFor { verify.state == State.Intro(Purpose.ENROLL) }
        capture()
        val passed = await { verify.state as? State.Passed }.account!!
        assertEquals("bob" to true, passed.username to passed.passwordOpens)
        assertEquals(signer.address, TelbevanLogin().signIn("bob", "correct horse").key.publicKey())
        assertTrue(created.isEmpty())
        on { verify.done() }
        // Not now lets the check's pictures go.
        on { verify.notNow() }
        waitFor { verify.state == State.Idle }
        assertEquals(server.checks.checks.filterValues { it.token != null }.keys, server.donations.letGo)
        assertTrue(server.donations.given.isEmpty())
        assertEquals(listOf(account), created)
        assertFalse(verify.keepsAccountAcrossStop())
    }

    @Test
    fun theCancelCheckHandsItsTokenToTheRotationAlert() {
        val card = enrolled()
        var token: String? = null
        on { verify.offerCancelCheck(card) { token = it } }
        capture()
        waitFor { token != null && verify.state == State.Idle }
        assertEquals("cancel_rotation", server.checks.passed.getValue(token!!).purpose)
    }

    @Test
    fun aRecoveryHandoffOpensANewKeyWhosePendingRotationThenFinishes() {
        val card = server.identity(SoftwareSigner(SigningKey.generate()).address, "dave").address
        on { verify.offerHandoff(CheckHandoff(server.checks.handoff("recover", username = "dave"), "127.0.0.1")) }
        val intro = await { verify.state as? State.HandoffIntro }.purpose
        assertEquals(Purpose.RECOVER to card, intro.purpose to intro.targetIdentity)
        capture()
        waitFor { verify.state == State.ChoosePassword(null) }
        on { verify.submitPassword("short", "short") }
        assertEquals(State.ChoosePassword(VerifyController.PasswordProblem.TOO_SHORT), verify.state)
        on { verify.submitPassword("long enough", "long enougH") }
        assertEquals(State.ChoosePassword(VerifyController.PasswordProblem.MISMATCH), verify.state)
        on { verify.submitPassword("long enough", "long enough") }
        waitFor { verify.state == State.HandoffDone(true) }
        val opened = recovered.single()
        assertEquals(card, opened.identity)

        // As MainActivity files it, the You tab then finishes it.
        val store = RecoveryStore(Files.createTempDirectory("recovery").toFile())
        store.write(RecoveryStore.Pending(opened.identity, opened.key.publicKey(), opened.signature, null))
        var changed = false
        val pending = PendingRecovery(Recovery(HttpVerificationApi(), SolanaRpc(UrlHttpTransport())), store, background, main) {
            changed = true
        }
        on { pending.load(opened.key.publicKey()) }
        assertEquals(card, await { pending.state as? PendingRecovery.State.Waiting }.identity)
        on { pending.finish() }
        waitFor { pending.state == PendingRecovery.State.Finished && changed }
        assertTrue(opened.key.publicKey() in server.identities.getValue(card).members)
        assertEquals(null, store.read())
    }

    @Test
    fun aFailedCheckGivesItsAdviceUntilTheTriesRunOutAndAnExpiredScanIsRefused() {
        on { verify.offerRenewal(signer, null) }
        for (attempt in 1..3) {
            on { if (attempt == 1) verify.begin() else verify.retry() }
            capture(ByteArray(16))
            if (attempt == 3) break
            val failed = await { verify.state as? State.Failed }
            assertEquals(ResultHint.Quality(QualityHint.DARK), failed.advice)
            assertEquals(attempt, failed.attempts)
        }
        waitFor { verify.state == State.OutOfTries }

        on { verify.offerCancelCheck("card") {} }
        on { verify.offerHandoff(CheckHandoff(server.checks.handoff("verify", ttlMs = -1), "127.0.0.1")) }
        assertNotNull(verify.waitingHandoff)
        on { verify.switchToWaitingHandoff() }
        assertEquals(State.Unavailable(VerifyController.Problem.EXPIRED, "410"), await { verify.state as? State.Unavailable })
    }

    @Test
    fun aRefusedDonationSaysWhyAndOffersOnlyWhatIsLeft() {
        val card = enrolled()
        // A check run for another card is not this account's to give.
        offerDonation(server.identity(SoftwareSigner(SigningKey.generate()).address).address)
        assertEquals(DonationProblem.NOT_YOURS, donate())
        on { verify.skipDonation() }
        assertEquals(State.Idle, verify.state)

        // The terms changed since the prompt showed them; then the pictures were let go meanwhile.
        offerDonation(card)
        server.donations.consentVersion = "2"
        assertEquals(DonationProblem.OUTDATED, donate())
        server.donations.consentVersion = "1"
        val check = server.checks.checks.filterValues { it.token != null && it.identity == card }.keys.single()
        HttpDonationApi().retract(check, PlatformSession().forSigner(signer).cookie)
        assertEquals(DonationProblem.TOO_LATE, donate())

        offerDonation(card)
        server.close()
        assertEquals(DonationProblem.RETRY, donate())
    }

    /** Renews [card] by a passed check and leaves the passed page for the donation prompt. */
    private fun offerDonation(card: String) {
        on { verify.offerRenewal(signer, card) }
        capture()
        await { verify.state as? State.Passed }
        on { verify.done() }
    }

    /** Donates the offered pictures; returns why the API refused. */
    private fun donate(): DonationProblem? {
        on { verify.donate(null) }
        return await { (verify.state as? State.Donate)?.takeIf { !it.working } }.problem
    }

    /** A card held by [signer] on the server. */
    private fun enrolled(): String = server.identity(signer.address).address

    /** Starts the capture and hands the analyser bright frames until the service has seen enough. */
    private fun capture() {
        on { verify.begin() }
        capture(ByteArray(16) { 100 })
    }

    /** Hands the analyser frames of [luma] while the capture runs. */
    private fun capture(luma: ByteArray) {
        waitFor { verify.state == State.Capturing && !verify.connecting && !verify.waitingToStart }
        var t = 0L
        while (verify.state == State.Capturing) {
            verify.onFrame(Frame(luma, 4, 4, 0, t))
            t += SECOND_NS
            Thread.sleep(10)
        }
    }

    /** Runs [action] on the main executor and waits for it. */
    private fun on(action: () -> Unit) = main.submit(action).get()

    private fun <T : Any> await(what: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            main.submit {}.get()
            what()?.let { return it }
            check(System.currentTimeMillis() < until) { "still ${verify.state}" }
            Thread.sleep(10)
        }
    }

    private fun waitFor(what: () -> Boolean) {
        await { if (what()) Unit else null }
    }

    private companion object {
        const val SECOND_NS = 1_000_000_000L
    }
}
