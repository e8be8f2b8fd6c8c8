package telbevan.app.rotation

import android.app.Activity
import android.os.Bundle
import telbevan.app.NotificationTap
import telbevan.app.NotificationTarget

/**
 * Where a tap on a rotation alert lands: it leaves the You tab with [NotificationTap] for the
 * main activity, brings that activity up and closes itself.
 */
class AlertTap : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationTap.offer(NotificationTarget.You)
        packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
        finish()
    }
}
