package telbevan.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Android implementation of [NotificationPermission]. Uses a Compose-backed state for
 * [granted] that re-reads the platform check when [onResult] is called after the system
 * permission dialog returns. The [launcher] is passed in so this class does not need to
 * register anything internally.
 */
internal class AndroidNotificationPermission(
  private val activity: FragmentActivity,
  private val launcher: ActivityResultLauncher<String>,
) : NotificationPermission {

  /**
   * Compose state, so readers of granted() recompose when onResult changes it.
   */
  private var allowed by mutableStateOf(check())

  override fun granted(): Boolean = allowed

  override fun request() {
    // Below API 33 there is no runtime notification permission to ask for, and check() returns
    // true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
  }

  /** Call from the result callback of the launcher. */
  fun onResult() {
    // Reads the platform state again instead of using the launcher's result value.
    allowed = check()
  }

  private fun check(): Boolean {
    // Notifications need no grant before API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(
      activity,
      Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
  }
}
