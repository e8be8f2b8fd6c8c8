package telbevan.app.ledger

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The runtime permissions that the device SDK checks but never asks for: Bluetooth's scan and
 * connect from Android 12 on, location before it. Works like AndroidNotificationPermission: the
 * [launcher] is registered by the activity, which calls [onResult] from its callback.
 */
class AndroidLedgerPermissions(
    private val activity: FragmentActivity,
    private val launcher: ActivityResultLauncher<Array<String>>,
) {
    private var then: ((Boolean) -> Unit)? = null

    fun granted(): Boolean = NEEDED.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Shows the system's question; [then] hears whether every permission is now given. */
    fun request(then: (granted: Boolean) -> Unit = {}) {
        this.then = then
        launcher.launch(NEEDED)
    }

    /** Call from the result callback of the launcher. */
    fun onResult() {
        val waiting = then ?: return
        then = null
        // Reads the platform state again instead of the launcher's result, as one denial of
        // several still leaves the search without what it needs.
        waiting(granted())
    }

    private companion object {
        val NEEDED = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
