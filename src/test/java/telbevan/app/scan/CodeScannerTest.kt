/*
 * Wires a real VerifyController to a CodeScanner whose callback passes each read handoff to
 * offerHandoff, with the stub server standing in for the API. The tests drive the scanner by
 * calling onFrame directly. The show extension at the end draws a QR code into luma frames for
 * that. Scanner work and the controller's main-thread posts run inline on the calling thread. The
 * controller's network work goes to one background thread, which the tests drain before reading
 * the state.
 */
package telbevan.app.scan

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telbevan.app.R
import telbevan.app.ScanScreen
import telbevan.app.TestScreen
import telbevan.app.account.HttpAccountApi
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.net.PlatformSession
import telbevan.app.verify.CameraCapture
import telbevan.app.verify.CameraPermission
import telbevan.app.verify.HttpDonationApi
import telbevan.app.verify.Enrolment
import telbevan.app.verify.HttpVerificationApi
import telbevan.app.verify.PassLanding
import telbevan.app.verify.Purpose
import telbevan.app.verify.Recovery
import telbevan.app.verify.Renewal
import telbevan.app.verify.VerifyController
import telbevan.stub.StubServer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * "Log in on a device" as MainActivity joins it, the scanner handing its code to the check; the
 * test hands the camera's frames to the scanner.
 */
@RunWith(RobolectricTestRunner::class)
class CodeScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start().also { it.install() }
    /**
     * Used as both the scanner's executor and the controller's main executor, so their callbacks
     * finish before the call that caused them returns.
     */
    private val direct = Executor { it.run() }
    /**
     * A single thread, so submitting an empty task and waiting on it proves that everything queued
     * earlier has run.
     */
    private val background = Executors.newSingleThreadExecutor()
    /**
     * Permission fake: granted() reads allowed, and request() only records that it was asked.
     */
    private val camera = object : CameraPermission {
        var allowed = false
        var asked = false
        override fun granted() = allowed
        override fun request() { asked = true }
    }
    private val verify = HttpVerificationApi().let { api ->
        val rpc = SolanaRpc(UrlHttpTransport())
        val landing = PassLanding(rpc)
        val accounts = HttpAccountApi()
        VerifyController(
            api, HttpDonationApi(), landing, Enrolment(api, landing, accounts), Renewal(api, landing),
            Recovery(api, rpc), PlatformSession(), accounts, CameraCapture(app), camera, background, direct, {}, {}, {},
        )
    }
    /**
     * Each handoff the scanner accepts goes straight to the controller; the scanner never inspects
     * controller state itself.
     */
    private val scanner = CodeScanner(app, camera, direct) { handoff -> verify.offerHandoff(handoff) }

    @After
    fun stop() {
        TestScreen.releaseCamera()
        TestScreen.closeWindows()
        server.close()
        // Lets the background thread end once its queued work is done, so it does not outlive the
        // test.
        background.shutdown()
    }

    @Test
    fun aScannedHandoffGoesToTheCheck() {
        // With permission already granted, start must not request it again.
        camera.allowed = true
        scanner.start()
        assertTrue(scanner.scanning)
        assertFalse(camera.asked)

        // A flat grey 64×48 frame with stride equal to width contains no code, so no problem is
        // reported.
        scanner.onFrame(ByteArray(64 * 48) { 127 }, 64, 48, 64)
        assertNull(scanner.problem)
        // show returns true as soon as problem is set; a link not shaped as a handoff gives
        // scan_wrong_code and never reaches the controller.
        assertTrue(scanner.show("https://example.org/not/ours") { scanner.problem != null })
        assertEquals(R.string.scan_wrong_code, scanner.problem)
        assertEquals(VerifyController.State.Idle, verify.state)

        // A handoff link on the stub server's host; the frame is taken once the scanner stops
        // scanning after accepting it.
        assertTrue(scanner.show("https://127.0.0.1/handoff/${server.checks.handoff("verify")}") { !scanner.scanning })
        // Drains the background thread so the controller's handoff lookup has finished before the
        // state is read.
        background.submit {}.get()
        // The cast throws, failing the test, if the controller ended in any state other than
        // HandoffIntro.
        val intro = verify.state as VerifyController.State.HandoffIntro
        assertEquals(Purpose.VERIFY, intro.purpose.purpose)
    }

    @Test
    fun withoutTheCameraTheScreenSaysSoAndBackHandsNothing() {
        // allowed is still false here, so start asks for the permission.
        scanner.start()
        assertTrue(camera.asked)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ScanScreen(scanner) }
        val screen = TestScreen(activity)
        assertTrue(screen.shows(activity.getString(R.string.scan_no_camera)))

        // Back stops the scanner; the later show below feeds all twelve frames (taken is always
        // false), and none of them may reach the controller.
        screen.click(activity.getString(R.string.back_button))
        assertFalse(scanner.scanning)
        scanner.show("https://127.0.0.1/handoff/${server.checks.handoff("verify")}") { false }
        assertEquals(VerifyController.State.Idle, verify.state)
    }
}

/**
 * Holds [text] up to the scanner as a QR code, as a camera does: frame after frame, the code a
 * little smaller and turned a little further in each, as a hand moves, until [taken] holds or
 * twelve frames have gone. Rows are wider than the frame. One frame of a given text may not read.
 */
fun CodeScanner.show(text: String, taken: () -> Boolean): Boolean {
    // Side of the square image in pixels; the row stride of 256 leaves 16 padding bytes per row,
    // so the scanner has to honour stride rather than width.
    val size = 240
    val stride = 256
    // Width and height of 0 ask for the smallest matrix, so modules is the matrix's own width in
    // cells.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
    val modules = matrix.width
    // any stops at the first frame after which taken holds and returns false if all twelve pass
    // without it.
    return (0 until 12).any { n ->
        val scale = (size - 16.0) / modules * (1 - 0.04 * n)
        // 3° more rotation per frame, so 33° by the twelfth.
        val angle = Math.toRadians(3.0 * n)
        val luma = ByteArray(stride * size) { i ->
            val dx = i % stride - size / 2.0
            val dy = i / stride - size / 2.0
            // Rotates the pixel back by angle, scales it to module units and moves the origin to
            // the matrix corner; floor sends anything left of or above the code to negative
            // indices, which fall outside the bounds check below.
            val x = floor((cos(angle) * dx + sin(angle) * dy) / scale + modules / 2.0).toInt()
            val y = floor((cos(angle) * dy - sin(angle) * dx) / scale + modules / 2.0).toInt()
            // Dark modules are 0, and everything else is -1, which is 0xFF as unsigned luma, i.e.
            // white, including the padding columns and the area around the code.
            if (x in 0 until modules && y in 0 until modules && matrix[x, y]) 0 else -1
        }
        onFrame(luma, size, size, stride)
        taken()
    }
}
