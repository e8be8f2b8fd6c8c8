package telbevan.app.push

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import telbevan.app.rotation.RotationPoll

/**
 * What every push does besides its notification: the rotation check looks at once rather than at
 * its next period, since a push may be the server's word that the card is being moved, and one the
 * phone could not read says nothing either way. Pushes that come in a burst look once.
 */
object PushWake {
    private const val JOB_ID = 7302
    private const val QUIET_MS = 60_000L

    fun ring(context: Context, store: PushEndpointStore, nowMillis: Long) {
        if (!store.wake(nowMillis, QUIET_MS)) return
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, RotationPoll::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build(),
        )
    }
}
