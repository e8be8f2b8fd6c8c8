package telbevan.app.verify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import kotlin.math.sqrt

/**
 * The front camera (CameraX) for a check: [bind] opens it ahead of time, [start] shows it on a
 * preview and hands each analysed frame, and the microphone's level, to the check.
 */
class CameraCapture(private val context: Context) {
    private val preview = Preview.Builder().build()
    private val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    private val analyser = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var failed: (() -> Unit)? = null

    @Volatile private var onFrame: ((Frame) -> Unit)? = null
    @Volatile private var listening: Thread? = null

    /** Whether the camera is bound to a lifecycle. */
    var isBound = false
        private set

    /** Opens the camera for [owner]'s lifecycle; a camera that fails to open fails [controller]'s check. */
    fun bind(owner: LifecycleOwner, view: PreviewView?, controller: VerifyController) {
        failed = controller::cameraFailed
        bind(owner, view)
    }

    private fun bind(owner: LifecycleOwner, view: PreviewView?) {
        isBound = true
        view?.let { preview.surfaceProvider = it.surfaceProvider }
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val cameras = future.get()
                provider = cameras
                if (isBound) cameras.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
            } catch (e: Exception) {
                isBound = false
                failed?.invoke()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun unbind() {
        isBound = false
        provider?.unbind(preview, analysis)
    }

    /** Shows the camera on [view] and starts handing frames to [onFrame] and sound levels to [onSound]. */
    fun start(view: PreviewView, owner: LifecycleOwner, onFrame: (Frame) -> Unit, onSound: (Float) -> Unit) {
        preview.surfaceProvider = view.surfaceProvider
        if (!isBound) bind(owner, view)
        this.onFrame = onFrame
        analysis.setAnalyzer(analyser, ::analyse)
        listen(onSound)
    }

    fun stop() {
        onFrame = null
        analysis.clearAnalyzer()
        listening?.interrupt()
        listening = null
        unbind()
    }

    fun close() {
        stop()
        analyser.shutdown()
    }

    /** The frame analyser: the luminance plane, packed row by row, goes to the check. */
    private fun analyse(image: ImageProxy) {
        image.use {
            val plane = it.planes[0]
            val luma = ByteArray(it.width * it.height)
            for (row in 0 until it.height) {
                plane.buffer.position(row * plane.rowStride)
                plane.buffer.get(luma, row * it.width, it.width)
            }
            onFrame?.invoke(Frame(luma, it.width, it.height, it.imageInfo.rotationDegrees, it.imageInfo.timestamp))
        }
    }

    /** The microphone's level (root mean square, 0..1) every tenth of a second, when it may be heard. */
    private fun listen(onSound: (Float) -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        listening = Thread {
            val samples = ShortArray(SAMPLE_RATE / 10)
            val record = try {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, samples.size * 2,
                )
            } catch (e: SecurityException) {
                return@Thread
            }
            try {
                record.startRecording()
                while (!Thread.currentThread().isInterrupted) {
                    val read = record.read(samples, 0, samples.size)
                    if (read <= 0) break
                    val sum = (0 until read).sumOf { i -> samples[i].toDouble() * samples[i] }
                    onSound((sqrt(sum / read) / Short.MAX_VALUE).toFloat())
                }
            } finally {
                record.release()
            }
        }.apply { start() }
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
