package telbevan.app.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import telbevan.app.NotificationTap
import telbevan.app.NotificationTarget

/**
 * Where a tap on a push notification lands: it leaves the push's path, or the You tab when it has
 * none, with [NotificationTap] for the main activity, brings that activity up and closes itself.
 */
class PushTap : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationTap.offer(intent.getStringExtra(PATH)?.let(NotificationTarget::Path) ?: NotificationTarget.You)
        packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
        finish()
    }

    companion object {
        private const val PATH = "path"

        fun intent(context: Context, path: String?): Intent =
            Intent(context, PushTap::class.java).putExtra(PATH, path)
    }
}
