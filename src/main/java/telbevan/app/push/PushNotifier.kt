package telbevan.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import telbevan.app.R
import telbevan.app.net.NetworkConfig

/**
 * Shows a push as a notification titled by its kind; tapping it opens its path through [PushTap].
 * One notification per path and network, so a newer push about the same page replaces the older.
 */
class PushNotifier(private val context: Context, private val network: NetworkConfig) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun show(payload: PushPayload) {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.inbox_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.inbox_channel_description) },
        )
        val id = payload.path.orEmpty().hashCode()
        // The request code keeps each path's tap apart: extras alone do not make another PendingIntent.
        val tap = PendingIntent.getActivity(
            context,
            id,
            PushTap.intent(context, payload.path),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(context.getString(PushKinds.title(payload.kind)))
            .setContentText(context.getString(R.string.push_tap_to_open))
            .setContentIntent(tap)
            .setAutoCancel(true)
        if (network.isTestNetwork) builder.setSubText(context.getString(R.string.network_devnet_notification_title))
        manager.notify(network.pushInstance, id, builder.build())
    }

    private companion object {
        const val CHANNEL = "inbox"
    }
}
