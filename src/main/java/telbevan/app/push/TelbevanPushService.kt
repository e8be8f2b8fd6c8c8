/*
 * Handles UnifiedPush callbacks for one push instance by resolving it to a network config and
 * keeping that config's endpoint store, in its vault directory, up to date. A decrypted message
 * that parses into a payload becomes a notification, and any message for a known instance then
 * wakes the app with the current time. Endpoint, unregistration and failure callbacks update the
 * stored record, then call the shared onRecordChanged hook. Unknown instances are ignored.
 */
package telbevan.app.push

import telbevan.app.net.NetworkConfig
import telbevan.app.platform.PlatformOrigin

import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class TelbevanPushService : PushService() {
    override fun onMessage(message: PushMessage, instance: String) {
        // An instance with no matching config drops the message without notifying or waking.
        val config = NetworkConfig.forPushInstance(instance) ?: return
        val store = PushEndpointStore(config.vaultDirectory(applicationContext.filesDir))
        if (message.decrypted) {
            val origin = PlatformOrigin(config.platformOrigin)
            PushPayload.parse(message.content, origin::safePath)?.let {
                PushNotifier(applicationContext, config).show(it)
            }
        }
        // The wake runs even for undecrypted or unparsable messages.
        PushWake.ring(applicationContext, store, System.currentTimeMillis())
    }

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val store = store(instance) ?: return
        // pubKey and auth are stored as null when the endpoint has no key set.
        store.rememberEndpoint(
            endpoint = endpoint.url,
            pubKey = endpoint.pubKeySet?.pubKey,
            auth = endpoint.pubKeySet?.auth,
        )
        changed()
    }

    override fun onUnregistered(instance: String) {
        val store = store(instance) ?: return
        store.forgetEndpoint()
        changed()
    }

    // Failures are recorded under the failure reason's constant name.
    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        val store = store(instance) ?: return
        store.rememberFailure(reason.name)
        changed()
    }

    override fun onTempUnavailable(instance: String) {
        val store = store(instance) ?: return
        // Stored as a failure under this constant, alongside FailedReason names.
        store.rememberFailure(TEMPORARILY_UNAVAILABLE)
        changed()
    }

    private fun store(instance: String): PushEndpointStore? =
        NetworkConfig.forPushInstance(instance)?.let {
            PushEndpointStore(it.vaultDirectory(applicationContext.filesDir))
        }

    private fun changed() {
        onRecordChanged?.invoke()
    }

    /**
     * The hook is volatile, so a value set on one thread is seen by callbacks on another; when it
     * is null, changes notify nobody.
     */
    companion object {
        const val TEMPORARILY_UNAVAILABLE = "TEMPORARILY_UNAVAILABLE"

        // Invoked whenever the stored endpoint record changes.
        @Volatile
        var onRecordChanged: (() -> Unit)? = null
    }
}
