package telbevan.app.push

import android.content.Context
import android.util.Log
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.UnifiedPush
import telbevan.app.R
import telbevan.app.ffi.SigningKey
import telbevan.app.net.NetworkConfig
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Alerts on this phone: the registration with the UnifiedPush distributor under the network's push
 * instance, with the server's VAPID key, and the subscription the unlocked key signs for the server.
 * The distributor answers through [TelbevanPushService], which records what it says in [store];
 * this controller turns the record into [state] and sends a new endpoint to the server.
 */
class PushController(
    private val context: Context,
    private val store: PushEndpointStore,
    private val register: PushApi,
    private val background: Executor,
    private val main: Executor,
    private val network: NetworkConfig,
) {
    /** What the alerts section says, by its text. */
    enum class State(@StringRes val text: Int) {
        OFF(R.string.push_reason),
        NO_DISTRIBUTOR(R.string.push_none),
        SERVER_OFF(R.string.push_server_off),
        WAITING(R.string.push_waiting),
        FAILED(R.string.push_failed),
        UNPUBLISHED(R.string.push_unpublished),
        ON(R.string.push_on),
    }

    /** The unlocked key and what it signs for, while the gear panel has handed them over. */
    private class Signer(val key: SigningKey, val address: String, val identity: String)

    var state by mutableStateOf(State.OFF)
        private set

    /** Whether alerts are wanted, which the section's button turns around. */
    var enabled by mutableStateOf(false)
        private set

    /** The distributor app's package, while one is chosen. */
    var distributor by mutableStateOf<String?>(null)
        private set

    @Volatile
    private var signer: Signer? = null

    /** Why the last try to turn alerts on stopped before the distributor, if it did. */
    private var refused: State? = null

    fun start() {
        TelbevanPushService.onRecordChanged = { main.execute { changed() } }
        changed()
    }

    fun close() {
        TelbevanPushService.onRecordChanged = null
    }

    /**
     * The unlocked [key] of [address], whose card is [identity]: an endpoint the server does not
     * have yet is sent now, and later ones as they come.
     */
    fun unlocked(key: SigningKey, address: String, identity: String) {
        signer = Signer(key, address, identity)
        publish()
    }

    /** Turns alerts on: a distributor, the server's VAPID key, then the registration. */
    fun enable() {
        val distributors = UnifiedPush.getDistributors(context)
        if (distributors.isEmpty()) return refuse(State.NO_DISTRIBUTOR)
        if (UnifiedPush.getSavedDistributor(context) == null) UnifiedPush.saveDistributor(context, distributors.first())
        refused = null
        background.execute {
            val failure = try {
                val vapid = register.vapidPublicKey() ?: return@execute main.execute { refuse(State.SERVER_OFF) }
                store.enable()
                UnifiedPush.register(context, network.pushInstance, null, vapid)
                null
            } catch (e: Exception) {
                Log.w(TAG, "alerts could not be turned on", e)
                if (e is IOException) FailedReason.NETWORK else FailedReason.INTERNAL_ERROR
            }
            // Remembered as the distributor's failures are, so the section offers to try again.
            failure?.let {
                store.enable()
                store.rememberFailure(it.name)
            }
            main.execute { changed() }
        }
    }

    /** Turns alerts off: the server's subscription first, while the key can still sign for it. */
    fun disable() = background.execute {
        withdraw(signer?.key, signer?.address, signer?.identity)
        main.execute { changed() }
    }

    /**
     * On the account's removal, blocking, before the key is wiped: the server forgets the
     * subscription, the distributor the registration. A failure leaves the removal to go on.
     */
    fun withdrawForRemoval(key: SigningKey?, address: String?, identity: String?) {
        withdraw(key, address, identity)
        signer = null
        main.execute { changed() }
    }

    private fun withdraw(key: SigningKey?, address: String?, identity: String?) {
        val record = store.read()
        val endpoint = record.published
        if (key != null && address != null && identity != null && endpoint != null) {
            try {
                register.unsubscribe(PushSubscription.Claim(endpoint, record.pubKey, record.auth, address, identity), key)
            } catch (e: Exception) {
                Log.w(TAG, "the server did not take the withdrawal", e)
            }
        }
        if (record.enabled) runCatching { UnifiedPush.unregister(context, network.pushInstance) }
        store.disable()
    }

    private fun refuse(why: State) {
        refused = why
        changed()
    }

    private fun changed() {
        val record = store.read()
        enabled = record.enabled
        distributor = UnifiedPush.getAckDistributor(context)
        state = when {
            !record.enabled -> refused ?: State.OFF
            record.failure != null -> State.FAILED
            record.endpoint == null -> State.WAITING
            record.published != record.endpoint -> State.UNPUBLISHED
            else -> State.ON
        }
        if (state == State.UNPUBLISHED) publish()
    }

    /** Sends the stored endpoint to the server, if it has not taken it yet and a key is at hand. */
    private fun publish() {
        val signer = signer ?: return
        background.execute {
            val record = store.read()
            val endpoint = record.endpoint ?: return@execute
            if (!record.enabled || record.published == endpoint) return@execute
            try {
                register.subscribe(
                    PushSubscription.Claim(endpoint, record.pubKey, record.auth, signer.address, signer.identity),
                    signer.key,
                )
                store.published(endpoint)
                main.execute { changed() }
            } catch (e: Exception) {
                // It stays unpublished, and is sent again the next time the gear panel opens.
                Log.w(TAG, "the server did not take the subscription", e)
            }
        }
    }

    private companion object {
        const val TAG = "TelbevanPush"
    }
}
