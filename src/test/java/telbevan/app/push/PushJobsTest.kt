package telbevan.app.push

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import telbevan.app.AlertsSection
import telbevan.app.NotificationPermission
import telbevan.app.NotificationTap
import telbevan.app.NotificationTarget
import telbevan.app.R
import telbevan.app.TestScreen
import telbevan.app.ffi.SigningKey
import telbevan.app.net.ActiveNetwork
import telbevan.app.rotation.RotationPoll
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubServer
import java.util.concurrent.Executor

/**
 * The push jobs as MainActivity joins them, with the test playing the distributor: its calls go
 * to the app's TelbevanPushService, as a distributor's would.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private val direct = Executor { it.run() }
    private val key = SigningKey.generate()
    private val address = key.publicKey()
    private val card = SigningKey.generate().publicKey()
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
        store = PushEndpointStore(network.vaultDirectory(app.filesDir))
        push = PushController(app, store, PushApi(), direct, direct, network)
        service = Robolectric.buildService(TelbevanPushService::class.java).create().get()
        // A distributor app on the phone, as the connector looks for one.
        val distributor = ComponentName("org.example.distributor", "org.example.distributor.Register")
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
    fun alertsTurnOnFromTheGearPanelAndTheServerTakesTheSignedSubscription() {
        push.start()
        val notifications = Asked()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AlertsSection(notifications, push, key, address, card, false) }
        val screen = TestScreen(activity)
        assertTrue(screen.shows(app.getString(R.string.push_reason)))

        screen.click(app.getString(R.string.push_enable))
        assertTrue(notifications.asked)
        assertTrue(screen.shows(app.getString(R.string.push_waiting)))

        service.onNewEndpoint(PushEndpoint(endpoint, PublicKeySet("p256", "secret"), false), ActiveNetwork.config.pushInstance)
        val taken = server.push.subscriptions.getValue(endpoint)
        assertEquals(listOf(address, card, "p256", "secret"), listOf(taken.address, taken.identity, taken.p256dh, taken.auth))
        assertTrue(screen.shows(app.getString(R.string.push_on)))

        service.onRegistrationFailed(FailedReason.NETWORK, ActiveNetwork.config.pushInstance)
        assertTrue(screen.shows(app.getString(R.string.push_failed)))
    }

    @Test
    fun aHardwareAccountIsNotOfferedAlerts() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AlertsSection(Asked(), push, null, address, card, true) }
        val screen = TestScreen(activity)
        assertTrue(screen.shows(app.getString(R.string.ledger_push_unavailable)))
        assertFalse(screen.shows(app.getString(R.string.push_enable)))
    }

    @Test
    fun aPushBecomesANotificationWhoseTapOpensItsPath() {
        val instance = ActiveNetwork.config.pushInstance
        service.onMessage(PushMessage("""{"kind":"reply","path":"/post/7"}""".toByteArray(), true), instance)

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.kind_reply), shadowOf(shown).contentTitle)
        assertEquals(app.getString(R.string.push_tap_to_open), shadowOf(shown).contentText)
        val tap = shadowOf(shown.contentIntent).savedIntent
        val landing = Robolectric.buildActivity(PushTap::class.java, tap).create().get()
        assertEquals(NotificationTarget.Path("/post/7"), NotificationTap.take())
        assertEquals("telbevan.app.MainActivity", shadowOf(landing).nextStartedActivity.component!!.className)

        // The push also has the rotation check look at once.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(RotationPoll::class.java.name, job.service.className)
    }

    @Test
    fun removalWithdrawsTheSubscriptionBeforeTheKeyGoes() {
        push.start()
        push.unlocked(key, address, card)
        push.enable()
        service.onNewEndpoint(PushEndpoint(endpoint, PublicKeySet("p256", "secret"), false), ActiveNetwork.config.pushInstance)
        assertTrue(server.push.subscriptions.containsKey(endpoint))

        push.withdrawForRemoval(key, address, card)
        key.close()
        assertFalse(server.push.subscriptions.containsKey(endpoint))
        assertNull(store.read().endpoint)
    }

    @Test
    fun failuresAreRememberedByName() {
        val instance = ActiveNetwork.config.pushInstance
        push.start()
        server.push.off = true
        push.enable()
        assertEquals(PushController.State.SERVER_OFF, push.state)
        ActiveNetwork.install(ActiveNetwork.config.copy(apiBase = "http://127.0.0.1:1/v1"))
        push.enable()
        assertEquals(PushController.State.FAILED, push.state)
        assertEquals("NETWORK", store.read().failure)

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

    private class Asked : NotificationPermission {
        var asked = false
        override fun granted() = false
        override fun request() { asked = true }
    }
}
