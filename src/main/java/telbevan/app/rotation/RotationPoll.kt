package telbevan.app.rotation

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.ffi.PendingRotation
import telbevan.app.identity.IdentityRepository
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.identity.IdentityStore
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.NetworkConfig
import kotlin.concurrent.thread

/**
 * Looks in the background, while the wallet may be locked, for a pending rotation of the card the
 * wallet opens, and warns of it with [RotationAlerts]. A periodic job, while a network is up.
 */
class RotationPoll : JobService() {
    @Volatile
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        worker = thread(name = "rotation-poll") {
            // A failed look leaves the alert as it was; the next period looks again.
            runCatching { poll(applicationContext) }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        return true
    }

    companion object {
        private const val JOB_ID = 7301
        private const val PERIOD_MS = 15 * 60 * 1_000L

        /** Schedules the periodic look once; a job already scheduled is left as it is. */
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, RotationPoll::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .build(),
            )
        }

        /** One look, blocking: posts the alert, or clears it when nothing is to be warned of. */
        internal fun poll(context: Context, network: NetworkConfig = ActiveNetwork.config) {
            val record = IdentityStore(network.vaultDirectory(context.filesDir)).read() ?: return
            val rpc = SolanaRpc(UrlHttpTransport())
            val snapshot = IdentityRepository(rpc, CardLookup(rpc)).load(record.address)
            val alerts = RotationAlerts(context, network)
            alarming(record, snapshot)?.let(alerts::show) ?: alerts.clear()
        }

        /**
         * The rotation to warn of: a pending one, unless it moves the card to this wallet's own
         * key, as a recovery made here does.
         */
        internal fun alarming(record: IdentityStore.Record, snapshot: IdentitySnapshot): PendingRotation? =
            snapshot.pendingRotation?.takeIf { it.target != record.address }
    }
}
