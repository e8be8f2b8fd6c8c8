package telbevan.app.scan

import android.content.Context
import androidx.annotation.StringRes
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import telbevan.app.R
import telbevan.app.verify.CameraPermission
import telbevan.app.verify.CheckHandoff
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * "Log in on a device": reads the QR code another device shows with the back camera and hands the
 * check it names to [onHandoff]. Each frame's luminance goes through [QrDecoder]; a code that is
 * not a Telbevan handoff is said so, and scanning goes on.
 */
class CodeScanner(
    private val context: Context,
    private val cameraPermission: CameraPermission,
    private val main: Executor,
    private val onHandoff: (CheckHandoff) -> Unit,
) {
    /** True while the scanner is in front. */
    var scanning by mutableStateOf(false)
        private set

    /** Why no code was taken yet, as a string id; null while nothing went wrong. */
    @get:StringRes
    var problem by mutableStateOf<Int?>(null)
        private set

    /** Whether the camera may be used; the screen shows why not while it may not. */
    val cameraAllowed: Boolean get() = cameraPermission.granted()

    private val analyser = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null

    fun start() {
        problem = null
        scanning = true
        if (!cameraPermission.granted()) cameraPermission.request()
    }

    fun cancel() {
        scanning = false
        unbind()
    }

    fun close() {
        cancel()
        analyser.shutdown()
    }

    /** Shows the back camera on [view] for [owner]'s lifecycle and reads its frames. */
    fun bind(view: PreviewView, owner: LifecycleOwner) {
        try {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    val cameras = future.get()
                    val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(analyser) { image -> image.use(::analyse) }
                    cameras.unbindAll()
                    cameras.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    provider = cameras
                } catch (e: Exception) {
                    problem = R.string.scan_camera_failed
                }
            }, main)
        } catch (e: Exception) {
            problem = R.string.scan_camera_failed
        }
    }

    fun unbind() {
        provider?.unbindAll()
        provider = null
    }

    /**
     * One frame's luminance plane, on the analysis thread. The first handoff found ends the scan;
     * frames read after it are dropped.
     */
    fun onFrame(luma: ByteArray, width: Int, height: Int, rowStride: Int) {
        val text = QrDecoder.decode(luma, width, height, rowStride) ?: return
        val handoff = CheckHandoff.parse(text)
        main.execute {
            if (!scanning) return@execute
            if (handoff == null) {
                problem = R.string.scan_wrong_code
            } else {
                cancel()
                onHandoff(handoff)
            }
        }
    }

    private fun analyse(image: ImageProxy) {
        val plane = image.planes[0]
        val buffer = plane.buffer
        // The plane's last row may stop at the width; the decoder counts it with its stride.
        val luma = ByteArray(plane.rowStride * image.height)
        buffer.get(luma, 0, minOf(buffer.remaining(), luma.size))
        onFrame(luma, image.width, image.height, plane.rowStride)
    }
}
