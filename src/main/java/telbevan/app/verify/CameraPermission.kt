package telbevan.app.verify

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** The camera permission: whether it is held, and a way to ask for it. */
interface CameraPermission {
    fun granted(): Boolean

    fun request()
}

/**
 * Android implementation of [CameraPermission]; [granted] is Compose state that [onResult] re-reads
 * when the system dialog returns.
 */
class AndroidCameraPermission(
    private val activity: FragmentActivity,
    private val launcher: ActivityResultLauncher<String>,
) : CameraPermission {
    private var allowed by mutableStateOf(check())

    override fun granted(): Boolean = allowed

    override fun request() = launcher.launch(Manifest.permission.CAMERA)

    /** Call from the result callback of the launcher. */
    fun onResult() {
        allowed = check()
    }

    private fun check(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}
