/*
 * Checks that AndroidNotificationPermission asks the system for POST_NOTIFICATIONS and reports it
 * granted once the answer returns through an activity-result launcher. It uses a plain
 * FragmentActivity rather than the app's activity, and replays the system's answer through
 * Robolectric's shadow.
 */
package telbevan.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {
    @Test
    fun theOfferAsksTheSystemAndReadsItsAnswerBack() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        // lateinit breaks a cycle: the launcher's callback needs the permission object, and that
        // object needs the launcher.
        lateinit var notifications: AndroidNotificationPermission
        // Registration comes after create() but before start(); the Activity Result API refuses
        // registration once the activity is started.
        val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            notifications.onResult()
        }
        notifications = AndroidNotificationPermission(activity, launcher)
        controller.start().resume()
        assertFalse(notifications.granted())

        notifications.request()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The person allows it; the system's answer comes back through the launcher.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The request code is read back from the shadow so that the replayed result reaches the
        // launcher that asked.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(notifications.granted())
    }
}
