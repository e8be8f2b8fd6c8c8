package telbevan.app.rotation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import telbevan.app.R
import telbevan.app.ffi.PendingRotation
import telbevan.app.ffi.RotationTier
import telbevan.app.net.NetworkConfig

/**
 * The notification that warns of a pending rotation of the wallet's card, one per network under
 * its [NetworkConfig.rotationNotificationId]. Tapping it opens the You tab.
 */
class RotationAlerts(private val context: Context, private val network: NetworkConfig) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun show(rotation: PendingRotation) {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.rotation_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = context.getString(R.string.rotation_channel_description) },
        )
        val tap = PendingIntent.getActivity(
            context,
            network.rotationNotificationId,
            Intent(context, AlertTap::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(context.getString(R.string.rotation_notification_title))
            .setContentIntent(tap)
            .setAutoCancel(true)
            // Each poll posts again while the rotation is pending; only the first one sounds.
            .setOnlyAlertOnce(true)
        // As in the You tab's alert, only the FAST tier says more than the title.
        if (rotation.tier == RotationTier.FAST) {
            builder.setContentText(context.getString(R.string.rotation_notification_body_fast))
        }
        manager.notify(network.rotationNotificationId, builder.build())
    }

    fun clear() = manager.cancel(network.rotationNotificationId)

    private companion object {
        const val CHANNEL = "rotation"
    }
}
