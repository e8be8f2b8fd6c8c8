package telbevan.app.scan

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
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
import telbevan.app.verify.CameraPermission
import telbevan.app.verify.CheckHandoff
import java.util.concurrent.Executor

/** "Log in on a device" as MainActivity joins it: the test hands camera frames to the scanner. */
@RunWith(RobolectricTestRunner::class)
class CodeScannerTest {
    private val camera = object : CameraPermission {
        var allowed = false
        var asked = false
        override fun granted() = allowed
        override fun request() { asked = true }
    }
    private val handed = mutableListOf<CheckHandoff>()
    private val scanner = CodeScanner(RuntimeEnvironment.getApplication(), camera, Executor { it.run() }) { handed += it }

    @Test
    fun aScannedHandoffGoesToTheCheck() {
        camera.allowed = true
        scanner.start()
        assertTrue(scanner.scanning)
        assertFalse(camera.asked)

        scanner.onFrame(ByteArray(64 * 48) { 127 }, 64, 48, 64)
        assertNull(scanner.problem)
        frame("https://example.org/not/ours")
        assertEquals(R.string.scan_wrong_code, scanner.problem)
        assertTrue(handed.isEmpty())

        frame("https://check.example/handoff/t0ken")
        assertEquals(listOf("t0ken" to "check.example"), handed.map { it.token to it.serverName })
        assertFalse(scanner.scanning)
        // Frames already on their way when the code was taken hand nothing more.
        frame("https://check.example/handoff/t0ken")
        assertEquals(1, handed.size)
    }

    @Test
    fun withoutTheCameraTheScreenSaysSoAndBackHandsNothing() {
        scanner.start()
        assertTrue(camera.asked)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ScanScreen(scanner) }
        val screen = TestScreen(activity)
        assertTrue(screen.shows(activity.getString(R.string.scan_no_camera)))

        screen.click(activity.getString(R.string.back_button))
        assertFalse(scanner.scanning)
        frame("https://check.example/handoff/t0ken")
        assertTrue(handed.isEmpty())
    }

    /** A camera frame showing [text] as a QR code, with a row stride wider than the frame. */
    private fun frame(text: String) {
        val size = 240
        val stride = 256
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val luma = ByteArray(stride * size) { i ->
            val x = i % stride
            if (x < size && matrix[x, i / stride]) 0 else -1
        }
        scanner.onFrame(luma, size, size, stride)
    }
}
