package telbevan.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import telbevan.app.ffi.Seed
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.slip10
import telbevan.app.net.ActiveNetwork
import telbevan.app.push.PushTap
import telbevan.app.push.TelbevanPushService
import telbevan.app.rotation.RotationPoll
import telbevan.app.scan.CodeScanner
import telbevan.app.scan.show
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubCards
import telbevan.stub.StubServer

/**
 * The push and scan jobs from the start: MainActivity against the stand-in server, a wallet with a
 * card imported through the doors. The test plays the distributor (its calls go to the app's
 * TelbevanPushService) and the camera (its frames go to the scanner's frame callback).
 */
@RunWith(RobolectricTestRunner::class)
class PushScanFromStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private val phrase = (List(11) { "abandon" } + "about").joinToString(" ")
    private val address = Seed.fromPhrase(phrase, "").use { it.deriveSolanaKey(0u).publicKey() }
    private val card = SigningKey.generate().publicKey()
    private val endpoint = "https://push.example/up/abc"
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var screen: TestScreen

    /** The connector unbinds from the app's service 5 s after it binds; that happens here, not in the next test. */
    @After
    fun stop() {
        TestScreen.releaseCamera()
        TestScreen.closeWindows()
        if (shadowOf(app).boundServiceConnections.isNotEmpty()) {
            Thread.sleep(5_100)
            TestScreen.settle()
        }
        server.close()
    }

    private fun s(id: Int) = app.getString(id)

    /** Starts the app on the doors, the server holding a card whose key is [owner]. */
    private fun start(owner: String) {
        AndroidKeyStoreStandIn.install()
        server.install()
        server.cards.put(card, StubCards.Card(owner, emptyList(), null))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = TestScreen(activity.get())
        assertTrue(screen.awaits(s(R.string.doors_title)))
        screen.click(s(R.string.doors_log_in_button))
    }

    /** Imports the wallet of [phrase], whose card the server holds, under a PIN. */
    private fun unlock() {
        start(address)
        import()
    }

    /** From the log-in doors, the wallet of [phrase] imported under a PIN. */
    private fun import() {
        screen.click(s(R.string.doors_seed_phrase_button))
        screen.type(s(R.string.import_label), phrase)
        screen.click(s(R.string.import_button))
        assertTrue(screen.awaits(s(R.string.import_found_title)))
        screen.click(s(R.string.import_continue_button))
        screen.type(s(R.string.pin_label), "135790")
        screen.type(s(R.string.pin_again_label), "135790")
        screen.click(s(R.string.set_up_button))
        assertTrue(screen.awaits(s(R.string.tab_you)))
    }

    /** The gear panel over You, once the card is known. */
    private fun gear() {
        screen.click(s(R.string.tab_you))
        screen.click(s(R.string.gear_title))
        assertTrue(screen.awaits(s(R.string.push_title)))
    }

    /** A distributor app on the phone, and the service the distributor calls. */
    private fun distributor(): TelbevanPushService {
        val component = ComponentName("org.example.distributor", "org.example.distributor.Register")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = component.packageName })
        packages.addOrUpdateReceiver(ActivityInfo().apply { packageName = component.packageName; name = component.className; exported = true })
        packages.addIntentFilterForReceiver(component, IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
        return Robolectric.buildService(TelbevanPushService::class.java).create().get().also {
            // The connector hands the distributor's events on through a binding to the app's service.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TelbevanPushService::class.java), it.onBind(null))
        }
    }

    /** Turns alerts on in the gear panel and has the distributor hand over an endpoint. */
    private fun alertsOn(service: TelbevanPushService) {
        screen.click(s(R.string.push_enable))
        assertTrue(screen.awaits(s(R.string.push_waiting)))
        service.onNewEndpoint(PushEndpoint(endpoint, PublicKeySet("p256", "secret"), false), ActiveNetwork.config.pushInstance)
        assertTrue(screen.awaits(s(R.string.push_on)))
        val taken = server.push.subscriptions.getValue(endpoint)
        assertEquals(listOf(address, card, "p256", "secret"), listOf(taken.address, taken.identity, taken.p256dh, taken.auth))
    }

    @Test
    fun alertsTurnOnAndOffInTheGearPanelAndAFailureShows() {
        val service = distributor()
        unlock()
        gear()
        assertTrue(screen.shows(s(R.string.push_reason)))
        alertsOn(service)
        screen.click(s(R.string.push_disable))
        assertTrue(screen.awaits(s(R.string.push_reason)))
        // On again, with the connector's key from the first time.
        alertsOn(service)

        service.onRegistrationFailed(FailedReason.NETWORK, ActiveNetwork.config.pushInstance)
        assertTrue(screen.awaits(s(R.string.push_failed)))
        screen.click(s(R.string.push_disable))
        assertTrue(screen.awaits(s(R.string.push_reason)))
        assertTrue(server.push.subscriptions.isEmpty())
    }

    @Test
    fun aHardwareAccountIsNotOfferedAlerts() {
        System.setProperty("ENABLE_FAKE", "true")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The SDK's fake device holds the seed 0, 1, ... 63; its first key has the card.
        start(SigningKey.fromSecret(slip10(ByteArray(64) { it.toByte() }, listOf(44u, 501u, 0u, 0u))).publicKey())
        screen.click(s(R.string.doors_hardware_button))
        screen.click(s(R.string.hardware_search_button))
        assertTrue(screen.awaits("Nano X FAKE"))
        screen.click("Nano X FAKE")
        assertTrue(screen.awaits(s(R.string.ledger_permission_accept_button)))
        screen.click(s(R.string.ledger_permission_accept_button))
        assertTrue(screen.awaits(s(R.string.hardware_use_this_button)))
        screen.click(s(R.string.hardware_use_this_button))
        screen.click(s(R.string.hardware_confirm_button))
        assertTrue(screen.awaits(s(R.string.tab_you)))
        gear()
        assertTrue(screen.shows(s(R.string.ledger_push_unavailable)))
        assertFalse(screen.shows(s(R.string.push_enable)))
    }

    @Test
    fun removingTheAccountWithdrawsTheSubscription() {
        val service = distributor()
        unlock()
        gear()
        alertsOn(service)
        screen.click(s(R.string.remove_account_button))
        screen.click(s(R.string.remove_account_confirm))
        assertTrue(screen.awaits(s(R.string.doors_title)))
        // The server checked the withdrawal's signature: the key was still there to make it.
        assertTrue(server.push.subscriptions.isEmpty())
        // The account set up next, on the gear panel still open, has no alerts on.
        screen.click(s(R.string.doors_log_in_button))
        import()
        assertTrue(screen.awaits(s(R.string.push_reason)))
    }

    @Test
    fun aPushBecomesANotificationWhoseTapOpensItsPathOrYou() {
        val service = distributor()
        unlock()
        fun tap(content: String) {
            service.onMessage(PushMessage(content.toByteArray(), true), ActiveNetwork.config.pushInstance)
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
            assertEquals(s(R.string.kind_reply), shadowOf(shown).contentTitle)
            val landing = Robolectric.buildActivity(PushTap::class.java, shadowOf(shown.contentIntent).savedIntent).create().get()
            // MainActivity is singleTask: the launcher intent reaches the running one.
            activity.newIntent(shadowOf(landing).nextStartedActivity)
        }
        tap("""{"kind":"reply","path":"/inbox"}""")
        assertTrue(screen.awaits(s(R.string.inbox_empty)))
        // The push also has the rotation check look at once.
        val jobs = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.filter { !it.isPeriodic }
        assertEquals(RotationPoll::class.java.name, jobs.single().service.className)
        tap("""{"kind":"reply"}""")
        assertTrue(screen.awaits(s(R.string.gear_title)))
    }

    @Test
    fun theGearPanelScansAHandoffCodeWithTheCamera() {
        unlock()
        gear()
        val main = activity.get()
        val scanner = MainActivity::class.java.getDeclaredField("scanner").apply { isAccessible = true }.get(main) as CodeScanner
        // The host's part: the system's permission dialog answers through the activity's result.
        fun answer(granted: Boolean) {
            val asked = shadowOf(main).nextStartedActivityForResult.intent
            val names = PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
            assertEquals(listOf(Manifest.permission.CAMERA), asked.getStringArrayExtra(names)!!.toList())
            if (granted) shadowOf(main).grantPermissions(Manifest.permission.CAMERA)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            shadowOf(main).receiveResult(
                asked,
                Activity.RESULT_OK,
                Intent().putExtra(names, asked.getStringArrayExtra(names))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)),
            )
        }
        screen.click(s(R.string.scan_button))
        answer(granted = false)
        assertTrue(screen.awaits(s(R.string.scan_no_camera)))
        screen.click(s(R.string.back_button))
        assertTrue(screen.awaits(s(R.string.push_title)))
        assertFalse(scanner.scanning)

        screen.click(s(R.string.scan_button))
        answer(granted = true)
        assertTrue(screen.awaits(s(R.string.scan_instructions)))
        assertTrue(scanner.show("https://example.org/not/ours") { screen.shows(s(R.string.scan_wrong_code)) })
        assertTrue(scanner.show("https://127.0.0.1/handoff/${server.checks.handoff("verify")}") { TestScreen.settle(); !scanner.scanning })
        assertTrue(screen.awaits(s(R.string.verify_handoff_for_verify)))
    }
}
