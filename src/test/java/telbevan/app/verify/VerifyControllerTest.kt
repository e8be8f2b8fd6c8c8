package telbevan.app.verify

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telbevan.app.TestScreen
import telbevan.app.account.HttpAccountApi
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.app.verify.VerifyController.DonationProblem
import telbevan.app.verify.VerifyController.State
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.util.concurrent.Executors

/** A failed check and a refused donation, as MainActivity wires the controller, against the stand-in API. */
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
            camera, background, main, {}, {}, {},
        )
    }

    @After
    fun stop() {
        TestScreen.releaseCamera()
        TestScreen.closeWindows()
        server.close()
        background.shutdown()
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
