package telbevan.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import telbevan.app.doors.TelbevanLogin
import telbevan.app.ffi.Seed
import telbevan.app.ffi.SigningKey
import telbevan.app.platform.PlatformOrigin
import telbevan.app.verify.CameraCapture
import telbevan.app.verify.Frame
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubCards
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

/** The identity checks from the start: MainActivity against the stand-in server, the camera's frames handed to its analyser. */
@RunWith(RobolectricTestRunner::class)
class VerifyFromStartTest {
    /**
     * JUnit builds a fresh test instance for each test method, so each test gets its own server,
     * and stop closes it.
     */
    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The public key of index 0 derived from PHRASE with an empty passphrase; enter imports the
     * same phrase, so server lookups by this key find the card the imported account gets. use
     * closes the seed once the key is derived.
     */
    private val key = Seed.fromPhrase(PHRASE, "").use { it.deriveSolanaKey(0u) }.publicKey()
    private lateinit var started: ActivityController<MainActivity>
    private lateinit var screen: TestScreen
    /**
     * Timestamp for synthetic frames; frames advances it by 1_000_000_000 after each one, so
     * timestamps keep rising across every frames call within a test.
     */
    private var clock = 0L

    /**
     * Runs after every test; the camera and windows are released through TestScreen itself rather
     * than the screen instance, so nothing from one test stays open into the next.
     */
    @After
    fun stop() {
        TestScreen.releaseCamera()
        TestScreen.closeWindows()
        server.close()
    }

    @Test
    fun theYouTabEnrolsThroughTheCaptureAndItsPrompts() {
        start()
        enter(R.string.import_key_only_button)
        tap(R.string.tab_you)
        assertTrue(screen.awaits(s(R.string.identity_none_title)))
        screen.click(s(R.string.verify_get_button))
        screen.type(s(R.string.sign_in_username_label), "alice")
        assertTrue(screen.awaits(s(R.string.username_available, "alice")))
        screen.click(s(R.string.username_continue_button))
        assertTrue(screen.awaits(s(R.string.verify_intro_title)))
        screen.click(s(R.string.verify_start_button))
        // Frames of luma 0 only bring the too-dark hint; frames of luma 100 then let the capture
        // reach the high-five step, and its acceptance leads on to the colours step.
        assertTrue(frames(0, R.string.verify_hint_too_dark))
        assertTrue(frames(100, R.string.verify_step_high_five))
        assertTrue(screen.shows(s(R.string.verify_gesture_accepted)))
        assertTrue(screen.awaits(s(R.string.verify_progress_colours)))
        assertTrue(frames(100, R.string.verify_passed_body))
        assertTrue(screen.shows(s(R.string.verify_passed_username, "alice")))
        leavePassed()
        // A passed check leaves a card for the imported key on the server, carrying the chosen
        // name, and its attestation address is one of the chain's accounts.
        val card = server.identityOf(key)!!
        assertEquals("alice", card.username)
        assertTrue(server.checks.attestationOf(card.address) in server.chain.accounts.keys)
        assertTrue(screen.awaits(s(R.string.you_overview)))
        assertTrue(screen.awaits(s(R.string.you_handle, "alice")))
    }

    @Test
    fun aPagesCheckRenewsTheCardAndReopensThePage() {
        // The card exists before start, so the import lands on the found page and takes its
        // continue choice.
        server.identity(key)
        start()
        enter(R.string.import_continue_button, R.string.import_found_title)
        // The card is read on the You tab; the page asks on Map.
        tap(R.string.tab_you)
        assertTrue(screen.awaits(s(R.string.you_overview)))
        tap(R.string.tab_map)
        val page = webView()
        // Reports a navigation inside the page to the verify path, with enroll as the purpose and
        // a return path; the app answers with the renewal intro, and after the check passes the
        // page shows the return path's URL.
        shadowOf(page).webViewClient.doUpdateVisitedHistory(page, origin("/verify?purpose=enroll&return=/user/bob"), false)
        assertTrue(screen.awaits(s(R.string.renew_intro_body)))
        capture(R.string.renew_passed_body)
        leavePassed()
        assertEquals(origin("/user/bob"), shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun aNewAccountClaimsAUsernameWithTheFaceCheck() {
        // Another key already holds this name, so it shows as taken and claim moves on to a free
        // one.
        server.identity(otherKey(), "carol")
        start()
        enter(R.string.import_create_button)
        tap(R.string.create_ready_button)
        assertTrue(screen.awaits(s(R.string.claim_username_body)))
        screen.type(s(R.string.sign_in_username_label), "carol")
        assertTrue(screen.awaits(s(R.string.username_taken, "carol")))
        claim("bob")
        capture(R.string.verify_passed_body)
        leavePassed()
        assertEquals("bob", server.identityOf(key)!!.username)
        assertTrue(screen.awaits(s(R.string.tab_you)))
    }

    @Test
    fun aPasswordAccountMustClaimAUsernameAndThenOpensWithItsPassword() {
        start()
        screen.click(s(R.string.doors_create_button))
        screen.type(s(R.string.sign_in_password_label), "short")
        // Both the quantity and the format argument are 8, the minimum length the hint names for
        // the too-short password.
        assertTrue(screen.awaits(app.resources.getQuantityString(R.plurals.recover_password_short, 8, 8)))
        screen.type(s(R.string.sign_in_password_label), "long enough")
        // The repeat differs by swapped letters, which brings the mismatch message until it is
        // retyped to match.
        screen.type(s(R.string.create_password_again_label), "long enuogh")
        assertTrue(screen.awaits(s(R.string.recover_password_mismatch)))
        screen.type(s(R.string.create_password_again_label), "long enough")
        screen.click(s(R.string.username_continue_button))
        setPin()
        tap(R.string.create_ready_button)
        assertTrue(screen.awaits(s(R.string.claim_username_body_password)))
        assertFalse(screen.shows(s(R.string.claim_username_skip)))
        claim("erin")
        capture(R.string.verify_passed_body)
        leavePassed()
        // A fresh sign-in by name and password must resolve to the same identity address the
        // server holds for the signed-in key.
        val opened = TelbevanLogin().signIn("erin", "long enough")
        assertEquals(server.identityOf(opened.key.publicKey())!!.address, opened.identityAddress)
    }

    @Test
    fun theCancelCheckHandsItsScanToTheRotationAlert() {
        val card = server.identity(key).address
        // Replaces the card with one carrying a Rotation to another key, whose second value is an
        // hour past the current time in epoch seconds.
        server.cards.put(card, StubCards.Card(key, emptyList(), StubCards.Rotation(0, System.currentTimeMillis() / 1000 + 3600, otherKey())))
        start()
        enter(R.string.import_continue_button, R.string.import_found_title)
        tap(R.string.tab_you)
        tap(R.string.rotation_cancel_check_button)
        assertTrue(screen.awaits(s(R.string.cancel_check_intro_body)))
        capture(R.string.rotation_cancel_checked)
    }

    @Test
    fun aHandedOverRecoveryOpensANewKeyThatFinishesOnYou() {
        val card = server.identity(otherKey(), "dave").address
        // start receives this link as its intent, so it skips waiting for the doors screen and the
        // recovery choice shows first.
        val recover = server.checks.handoff("recover")
        start(handoffLink(recover))
        assertTrue(screen.awaits(s(R.string.recover_which_body)))
        screen.click(s(R.string.recover_use_username))
        screen.type(s(R.string.recover_username_label), "dave")
        screen.click(s(R.string.recover_which_button))
        assertTrue(screen.awaits(s(R.string.verify_handoff_for_recover, "@dave")))
        // A second link waits behind this check until the person chooses.
        val other = server.checks.handoff("verify")
        open(other)
        assertTrue(screen.awaits(s(R.string.verify_handoff_waiting_title)))
        screen.click(s(R.string.verify_handoff_waiting_dismiss))
        assertTrue(screen.awaits(s(R.string.verify_handoff_for_recover, "@dave")))
        screen.click(s(R.string.verify_handoff_continue))
        assertTrue(frames(100, R.string.recover_password_title))
        screen.type(s(R.string.recover_password_label), "long enough")
        screen.type(s(R.string.recover_password_again_label), "long enough")
        screen.click(s(R.string.recover_password_button))
        assertTrue(screen.awaits(s(R.string.verify_handoff_done_title)))
        screen.click(s(R.string.verify_handoff_back_button))
        // The new key is set up under a PIN; You shows the recovery pending until it is finished.
        setPin()
        tap(R.string.tab_you)
        assertTrue(screen.awaits(s(R.string.recovery_pending_title)))
        screen.click(s(R.string.recovery_finish_button))
        assertTrue(screen.awaits(s(R.string.recovery_finished)))
        val root = TelbevanLogin().signIn("dave", "long enough").key.publicKey()
        // The key opened by password is now listed among the card's members.
        assertTrue(root in server.identities.getValue(card).members)
    }

    @Test
    fun aLinkedCheckLoadsItsPurposeAndSendsThePersonBack() {
        start()
        val link = server.checks.handoff("verify")
        // Its purpose is fetched on the background thread; held there, the page shows it loading.
        val held = CountDownLatch(1)
        // Reads the activity's private background executor and queues a task that blocks on held;
        // the assertions that follow rely on the purpose fetch waiting behind it until countDown.
        val background = MainActivity::class.java.getDeclaredField("background").apply { isAccessible = true }.get(started.get())
        (background as ExecutorService).execute { held.await() }
        open(link)
        assertTrue(screen.awaits(s(R.string.verify_handoff_title)))
        assertFalse(screen.shows(s(R.string.verify_handoff_for_verify)))
        held.countDown()
        assertTrue(screen.awaits(s(R.string.verify_handoff_for_verify)))
        // A second link, already expired, waits; switching to it ends on why, with its reason.
        open(server.checks.handoff("verify", ttlMs = -1))
        tap(R.string.verify_handoff_waiting_switch)
        assertTrue(screen.awaits(s(R.string.verify_expired)))
        assertTrue(screen.shows(s(R.string.verify_reason_code, "410")))
        screen.click(s(R.string.verify_cancel_button))
        assertTrue(screen.awaits(s(R.string.doors_title)))
        // The first link still works after cancelling the expired one, and its check ends back on
        // the doors screen.
        open(link)
        tap(R.string.verify_handoff_continue)
        assertTrue(frames(100, R.string.verify_handoff_done_title))
        screen.click(s(R.string.verify_handoff_back_button))
        assertTrue(screen.awaits(s(R.string.doors_title)))
    }

    @Test
    fun eachDeadEndOfAnEnrolmentShowsItsWayOut() {
        // Without camera, start grants no permission, so the first start tap asks Android for it.
        start(camera = false)
        enter(R.string.import_key_only_button)
        tap(R.string.tab_you)
        offer()
        // Refused, the camera is asked for again; once allowed, the next tap starts the capture.
        screen.click(s(R.string.verify_start_button))
        answerCamera(false)
        assertTrue(screen.awaits(s(R.string.verify_no_camera_title)))
        screen.click(s(R.string.verify_again_button))
        answerCamera(true)
        screen.click(s(R.string.verify_again_button))
        assertTrue(frames(0, R.string.verify_failed_dark_title))
        assertTrue(screen.shows(s(R.string.verify_failed_dark)))
        // The plural takes quantity 1 with arguments 1 and 3: the first failed attempt of three;
        // the third failure, two retries later, shows the out-of-tries screen instead.
        assertTrue(screen.shows(app.resources.getQuantityString(R.plurals.verify_failed_attempts, 1, 1, 3)))
        screen.click(s(R.string.verify_retry_button))
        assertTrue(frames(0, R.string.verify_failed_dark_title))
        screen.click(s(R.string.verify_retry_button))
        assertTrue(frames(0, R.string.verify_out_of_tries_title))
        screen.click(s(R.string.verify_cancel_button))
        offer()
        // While busy, a check that reaches the server ends on the try-later screen; it is reset
        // before the next offer.
        server.checks.busy = true
        capture(R.string.verify_try_later_title)
        screen.click(s(R.string.verify_cancel_button))
        server.checks.busy = false
        offer()
        // The key got its card on another device meanwhile.
        server.identity(key)
        capture(R.string.verify_held_elsewhere_title)
        screen.click(s(R.string.verify_cancel_button))
        assertTrue(screen.awaits(s(R.string.tab_you)) && !screen.shows(s(R.string.verify_held_elsewhere_title)))
    }

    @Test
    fun backDuringACaptureAsksAndStopsOnlyWhenTold() {
        start(handoffLink(server.checks.handoff("verify")))
        tap(R.string.verify_handoff_continue)
        assertTrue(frames(0, R.string.verify_hint_too_dark))
        // Back during a capture only asks; keeping goes on with the same capture, and only
        // confirming returns to the doors.
        started.get().onBackPressedDispatcher.onBackPressed()
        tap(R.string.verify_stop_keep)
        assertTrue(frames(100, R.string.verify_step_high_five))
        started.get().onBackPressedDispatcher.onBackPressed()
        tap(R.string.verify_stop_confirm)
        assertTrue(screen.awaits(s(R.string.doors_title)))
    }

    /** Claims [name] once it shows as free, on to the check's intro. */
    private fun claim(name: String) {
        screen.type(s(R.string.sign_in_username_label), name)
        assertTrue(screen.awaits(s(R.string.username_available, name)))
        screen.click(s(R.string.claim_username_button))
        assertTrue(screen.awaits(s(R.string.verify_intro_title)))
    }

    /**
     * Everything the app reads at start is put in place before buildActivity, because setup drives
     * the activity through create, start and resume. A link intent opens on the link's own screen,
     * so the doors title is awaited only when there is no intent.
     */
    private fun start(intent: Intent? = null, camera: Boolean = true) {
        AndroidKeyStoreStandIn.install()
        System.setProperty("ENABLE_FAKE", "true")
        server.install()
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        frontCamera()
        started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        screen = TestScreen(started.get())
        if (intent == null) assertTrue(screen.awaits(s(R.string.doors_title)))
    }

    /** The phone's front camera, as Android's camera service lists it; CameraX opens it. */
    private fun frontCamera() {
        // No larger than Robolectric's screen, which bounds the preview.
        val size = Size(320, 240)
        // The preview, analysis and capture streams all get the same size.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            // Preview, YUV analysis and JPEG (the camera service's internal BLOB format).
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(0x21, size).build())
        }
        // Registered under id 1 with the shadow CameraManager, so the camera service lists it when
        // the capture opens a camera.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", camera)
    }

    /** Imports [PHRASE] through the doors, takes [choice] on the page found, and sets a PIN. */
    private fun enter(choice: Int, found: Int = R.string.import_none_title) {
        screen.click(s(R.string.doors_log_in_button))
        screen.click(s(R.string.doors_seed_phrase_button))
        screen.type(s(R.string.import_label), PHRASE)
        screen.click(s(R.string.import_button))
        assertTrue(screen.awaits(s(found)))
        screen.click(s(choice))
        setPin()
    }

    /**
     * Both PIN fields get the same six digits, so setup goes through without a mismatch.
     */
    private fun setPin() {
        assertTrue(screen.awaits(s(R.string.pin_again_label)))
        screen.type(s(R.string.pin_label), "246810")
        screen.type(s(R.string.pin_again_label), "246810")
        screen.click(s(R.string.set_up_button))
    }

    /** Taps [label] once it shows. */
    private fun tap(label: Int) {
        assertTrue(screen.awaits(s(label)))
        screen.click(s(label))
    }

    /** Starts the check and lets the capture run until [text] shows. */
    private fun capture(text: Int) {
        screen.click(s(R.string.verify_start_button))
        assertTrue(frames(100, text))
    }

    /** Leaves a passed check and declines its donation. */
    private fun leavePassed() {
        screen.click(s(R.string.verify_done_button))
        assertTrue(screen.awaits(s(R.string.donation_title)))
        screen.click(s(R.string.donation_not_now))
    }

    /** Hands frames of [luma] to the analyser the capture screen started, until [text] shows. */
    private fun frames(luma: Int, text: Int): Boolean = (1..200).any {
        val camera = MainActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(started.get())
        @Suppress("UNCHECKED_CAST")
        val analyser = CameraCapture::class.java.getDeclaredField("onFrame").apply { isAccessible = true }
            .get(camera) as ((Frame) -> Unit)?
        analyser?.invoke(Frame(ByteArray(16) { luma.toByte() }, 4, 4, 0, clock))
        clock += 1_000_000_000
        Thread.sleep(20)
        screen.shows(s(text))
    }

    /**
     * The token rides as the last path segment of a loopback https link opened with ACTION_VIEW.
     */
    private fun handoffLink(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/handoff/$token"))

    /** Opens a check link while the app runs. */
    private fun open(token: String) {
        // newIntent delivers the link to the activity already running instead of building a new
        // one.
        started.newIntent(handoffLink(token))
    }

    /** Offers the You tab's enrolment under the username alice, up to its intro. */
    private fun offer() {
        tap(R.string.verify_get_button)
        screen.type(s(R.string.sign_in_username_label), "alice")
        tap(R.string.username_continue_button)
        assertTrue(screen.awaits(s(R.string.verify_intro_title)))
    }

    /** The system's permission dialog answers the last camera request, as Android delivers it. */
    private fun answerCamera(allowed: Boolean) {
        val request = shadowOf(started.get()).lastRequestedPermission
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(started.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /** The page on screen, once the shell shows one. */
    private fun webView(): WebView {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        screen.awaits(s(R.string.tab_map))
        return find(started.get().window.decorView)!!
    }

    private fun origin(path: String) = PlatformOrigin().urlFor(path)

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * A freshly generated key on each call, so it never matches key or an earlier call.
     */
    private fun otherKey(): String = SigningKey.generate().publicKey()

    private companion object {
        // The phrase both derives key and is typed into the import page, so the two must stay
        // identical.
        const val PHRASE = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    }
}
