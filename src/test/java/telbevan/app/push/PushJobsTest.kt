/*
 * Walks PushController and TelbevanPushService through failed attempts to turn alerts on, and
 * checks that each failure reaches PushEndpointStore under a name. Setup points the store at the
 * active network's vault directory and registers a receiver for the UnifiedPush REGISTER action so
 * the connector finds a distributor. The test then calls the service's callbacks itself, in an
 * order where a new endpoint clears the remembered failure and a foreign instance changes nothing.
 */
package telbevan.app.push

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PushEndpoint
import telbevan.app.net.ActiveNetwork
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubServer
import java.util.concurrent.Executor

/**
 * The failures of turning alerts on, with the test playing the distributor: its calls go to the
 * app's TelbevanPushService, as a distributor's would.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    /**
     * Runs work inline, so each enable has finished and set its state before the next line.
     */
    private val direct = Executor { it.run() }
    private val endpoint = "https://push.example/up/abc"

    private lateinit var store: PushEndpointStore
    private lateinit var push: PushController
    private lateinit var service: TelbevanPushService

    @Before
    fun install() {
        server.install()
        // The connector seals its WebPush keys in the key store.
        AndroidKeyStoreStandIn.install()
        val network = ActiveNetwork.config
        // The test reads back from this directory what both the controller and the service record
        // as the failure.
        store = PushEndpointStore(network.vaultDirectory(app.filesDir))
        push = PushController(app, store, PushApi(), direct, direct, network)
        service = Robolectric.buildService(TelbevanPushService::class.java).create().get()
        // A distributor app on the phone, as the connector looks for one.
        val distributor = ComponentName("org.example.distributor", "org.example.distributor.Register")
        // The package, the exported receiver and the intent filter for the REGISTER action
        // together make the distributor discoverable through the package manager.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = distributor.packageName })
        shadowOf(app.packageManager).addOrUpdateReceiver(
            ActivityInfo().apply { packageName = distributor.packageName; name = distributor.className; exported = true },
        )
        shadowOf(app.packageManager).addIntentFilterForReceiver(
            distributor,
            IntentFilter("org.unifiedpush.android.distributor.REGISTER"),
        )
    }

    @After
    fun stop() {
        push.close()
        server.close()
    }

    @Test
    fun failuresAreRememberedByName() {
        // The instance name the service's callbacks must carry to be treated as this network's.
        val instance = ActiveNetwork.config.pushInstance
        push.start()
        // With push switched off on the server, enabling stops at SERVER_OFF.
        server.push.off = true
        push.enable()
        assertEquals(PushController.State.SERVER_OFF, push.state)
        // Pointing the API at a closed local port makes the next enable fail, remembered as
        // "NETWORK".
        ActiveNetwork.install(ActiveNetwork.config.copy(apiBase = "http://127.0.0.1:1/v1"))
        push.enable()
        assertEquals(PushController.State.FAILED, push.state)
        assertEquals("NETWORK", store.read().failure)

        // A registration failure and a temporary unavailability from the distributor each
        // overwrite the stored failure with their own name.
        service.onRegistrationFailed(FailedReason.ACTION_REQUIRED, instance)
        assertEquals("ACTION_REQUIRED", store.read().failure)
        service.onTempUnavailable(instance)
        assertEquals(TelbevanPushService.TEMPORARILY_UNAVAILABLE, store.read().failure)
        // A new endpoint means the registration went through after all.
        service.onNewEndpoint(PushEndpoint(endpoint, null, false), instance)
        assertNull(store.read().failure)
        // Another network's instance is not this one's business.
        service.onRegistrationFailed(FailedReason.NETWORK, "elsewhere")
        assertNull(store.read().failure)
    }
}
