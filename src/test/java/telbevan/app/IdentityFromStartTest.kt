/*
 * Drives MainActivity under Robolectric against a StubServer through whole user paths. These cover
 * importing a recovery phrase and setting a PIN, reading the identity card on the You tab, and
 * stopping a pending key rotation after a face check, with the software key or with the SDK's fake
 * hardware device. They also cover the background rotation poll and its notification, and the
 * donation prompt and settings. Each test starts the activity itself, mostly through unlocked(),
 * then clicks and waits on TestScreen, checking both the screen's texts and the server's records.
 * Face checks go through capture(), which reaches the camera's frame callback by reflection.
 */
package telbevan.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Range
import android.util.Size
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.slip10
import telbevan.app.ledger.DmkLedgerDevices
import telbevan.app.net.ActiveNetwork
import telbevan.app.rotation.AlertTap
import telbevan.app.rotation.RotationPoll
import telbevan.app.verify.CameraCapture
import telbevan.app.verify.Frame
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubCards
import telbevan.stub.StubDonations
import telbevan.stub.StubServer
import telbevan.stub.identity

/** The identity card, the rotation alerts and the donations, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class IdentityFromStartTest {
    /**
     * Started when the test instance is built; install() hooks it into the app and stop() closes
     * it.
     */
    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The current time in seconds, the unit of the expiry times passed to attest and Rotation
     * below, so 86 400 is one day.
     */
    private val now = System.currentTimeMillis() / 1_000
    /**
     * Set by unlocked() or by the hardware test; the lifecycle calls in the tests go through it.
     */
    private lateinit var started: ActivityController<MainActivity>
    private lateinit var screen: TestScreen

    @Before
    fun install() {
        // AndroidKeyStoreStandIn and the server are installed before any activity exists, so the
        // app finds them from its start.
        AndroidKeyStoreStandIn.install()
        server.install()
        // The host's front camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A single front camera, with a 320 by 240 active array and three output formats at that
        // size, registered below as camera 1.
        val size = Size(320, 240)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 320, 240))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(0x21, size).build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", camera)
    }

    @After
    fun stop() {
        // TestScreen's camera and windows are released first, then the server is closed.
        TestScreen.releaseCamera()
        TestScreen.closeWindows()
        server.close()
    }

    @Test
    fun theCardShowsOnYouRefreshesKeepsItsSnapshotThroughAFailureAndIsClearedOnLock() {
        // The card's address for KEY, under which the card and its attestation are stored.
        val card = server.identity(KEY).address
        // The card lists one generated key besides KEY, which the You tab shows as another key.
        server.cards.put(card, StubCards.Card(KEY, listOf(SigningKey.generate().publicKey()), null))
        // An attestation valid for one day from now, carrying 42, the number the You tab has to
        // show.
        server.cards.attest(card, now + 86_400, 42)
        unlocked()
        screen.click(text(R.string.tab_you))
        assertTrue(screen.awaits("42"))
        assertTrue(screen.shows(text(R.string.security_key_used_here, text(R.string.security_key_seed))))
        assertTrue(screen.shows(text(R.string.security_key_other)))

        // Coming back to the tab reads the card again.
        server.cards.attest(card, now + 86_400, 43)
        // Leaving for the map and coming back to You is what makes the app read the card again.
        screen.click(text(R.string.tab_map))
        screen.click(text(R.string.tab_you))
        assertTrue(screen.awaits("43"))

        // The card's account is gone: the reason shows over the last snapshot.
        server.chain.accounts.remove(card)
        screen.click(text(R.string.tab_map))
        screen.click(text(R.string.tab_you))
        // Only the message's text before the card address is matched, so the check does not depend
        // on how the address is shown.
        assertTrue(screen.awaitsPart(text(R.string.identity_failed, card).substringBefore(card)))
        assertTrue(screen.shows("43"))

        // Locked and opened again, the failure has no snapshot left to show.
        started.pause().stop()
        started.restart().resume()
        unlock()
        assertTrue(screen.awaitsPart(text(R.string.identity_failed, card).substringBefore(card)))
        assertFalse(screen.shows("43"))
    }

    @Test
    fun aPendingRotationShowsItsAlertAndTheOwnerStopsItAfterAFaceCheck() {
        val card = pendingRotation()
        unlocked()
        // Mid-rotation the app opens on You.
        assertTrue(screen.awaits(text(R.string.rotation_alert_title)))
        checkItsMe()

        // With the relayer down, cancelling fails with its own message; the format argument is
        // empty, so only the message's fixed part is matched.
        server.cards.relayerUp = false
        screen.click(text(R.string.rotation_cancel_button))
        assertTrue(screen.awaitsPart(text(R.string.rotation_cancel_relayer_down, "")))
        // The relayer is back, but it no longer takes the scan.
        server.cards.relayerUp = true
        // With the passed checks cleared, the earlier face check is no longer accepted, so the
        // retry reports the scan as expired.
        server.checks.passed.clear()
        screen.click(text(R.string.rotation_cancel_retry))
        assertTrue(screen.awaits(text(R.string.rotation_cancel_scan_expired)))

        checkItsMe()
        screen.click(text(R.string.rotation_cancel_button))
        // Landed, the card is read again and the alert goes.
        val gone = (1..40).any { server.cards.card(card)!!.pending == null && !screen.shows(text(R.string.rotation_alert_title)) || false.also { Thread.sleep(50) } }
        // The poll above tries up to 40 times, 50 ms apart. The sleep runs only when the condition
        // is false, and false.also keeps that try failing, so any() stops at the first success; on
        // failure this message shows the pending rotation and the screen's texts.
        assertTrue("${server.cards.card(card)!!.pending} ${screen.texts()}", gone)
        assertTrue(screen.shows(text(R.string.you_overview)))
    }

    @Test
    fun aHardwareAccountStopsTheRotationOnItsDevice() {
        // The property is set before the activity and DmkLedgerDevices are created.
        System.setProperty("ENABLE_FAKE", "true")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The SDK's fake device holds the seed 0, 1, ... 63; its first key owns the card.
        val owner = SigningKey.fromSecret(slip10(ByteArray(64) { it.toByte() }, listOf(44u, 501u, 0u, 0u))).publicKey()
        // The owner key is the SLIP-10 key of the 64 bytes 0 to 63 on path 44, 501, 0, 0, so only
        // the fake device can sign for this card.
        val card = server.identity(owner).address
        // The rotation ends one hour from now and points to a freshly generated key.
        server.cards.put(card, StubCards.Card(owner, emptyList(), StubCards.Rotation(0, now + 3_600, SigningKey.generate().publicKey())))
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = TestScreen(started.get())
        // The fake device inside the kit that DmkLedgerDevices holds for the app; its refuse flag
        // is driven below.
        val fake = DmkLedgerDevices.get(app).kit.fakeDevice!!
        try {
            screen.click(text(R.string.doors_log_in_button))
            screen.click(text(R.string.doors_hardware_button))
            screen.click(text(R.string.hardware_search_button))
            assertTrue(screen.awaits("Nano X FAKE"))
            screen.click("Nano X FAKE")
            assertTrue(screen.awaits(text(R.string.ledger_permission_accept_button)))
            screen.click(text(R.string.ledger_permission_accept_button))
            assertTrue(screen.awaits(text(R.string.hardware_use_this_button)))
            screen.click(text(R.string.hardware_use_this_button))
            screen.click(text(R.string.hardware_confirm_button))
            assertTrue(screen.awaits(text(R.string.rotation_alert_title)))

            // Refused on the device, the problem is named and nothing is sent.
            checkItsMe()
            fake.refuse = true
            screen.click(text(R.string.rotation_cancel_button))
            assertTrue(screen.awaits(text(R.string.ledger_problem_rejected)))
            // The rotation is still pending after the refusal.
            assertTrue(server.cards.card(card)!!.pending != null)
            screen.click(text(R.string.rotation_cancel_retry))
            fake.refuse = false
            checkItsMe()
            screen.click(text(R.string.rotation_cancel_button))
            // The same poll of 40 tries, 50 ms apart, on the server's record alone.
            assertTrue((1..40).any { server.cards.card(card)!!.pending == null || false.also { Thread.sleep(50) } })
        } finally {
            // The kit is closed in finally, whether the test passed or not.
            DmkLedgerDevices.get(app).kit.close()
        }
    }

    @Test
    fun theBackgroundPollWarnsItsTapOpensYouAndTheWipeTakesItBack() {
        pendingRotation()
        unlocked()
        // The card read at unlock leaves its record for the background look.
        assertTrue(screen.awaits(text(R.string.rotation_alert_title)))
        // Unlocking with a rotation pending left exactly one scheduled job, for RotationPoll's
        // service.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(RotationPoll::class.java.name, job.service.className)
        // The job's run, as the scheduler starts it, on the card the unlocked wallet opens.
        RotationPoll.poll(app)
        // The job's work is called directly above, not through the scheduler; its notification is
        // looked up under the id in the active network's config.
        val id = ActiveNetwork.config.rotationNotificationId
        val shown = shadowOf(notifications).getNotification(id)
        assertEquals(text(R.string.rotation_notification_title), shadowOf(shown).contentTitle)

        screen.click(text(R.string.tab_map))
        // On the map tab the alert is hidden, so its return below can only come from the tap.
        assertFalse(screen.shows(text(R.string.rotation_alert_title)))
        // AlertTap is started with the intent saved in the notification's PendingIntent, and the
        // activity it starts next reaches the running MainActivity as a new intent.
        val tap = Robolectric.buildActivity(AlertTap::class.java, shadowOf(shown.contentIntent).savedIntent).create().get()
        started.newIntent(shadowOf(tap).nextStartedActivity)
        assertTrue(screen.awaits(text(R.string.rotation_alert_title)))

        // Locked again; removing the account from the lock screen leads back to the doors and
        // cancels the notification.
        started.pause().stop()
        started.restart().resume()
        assertTrue(screen.awaits(text(R.string.unlock_title)))
        screen.click(text(R.string.remove_account_button))
        screen.click(text(R.string.remove_account_confirm))
        assertTrue(screen.awaits(text(R.string.doors_title)))
        assertNull(shadowOf(notifications).getNotification(id))
    }

    @Test
    fun theDonationPromptAfterAPassedCheckGivesWithAttributesOrNotNowAndSaysWhyItCannot() {
        val card = server.identity(KEY).address
        unlocked()
        // Leaving a passed renewal offers its pictures; the terms change meanwhile, then the check is gone.
        val first = renewed(card)
        // With the server's consent version moved to 2, giving is refused as outdated; the version
        // goes back to 1 before the next try.
        server.donations.consentVersion = "2"
        screen.click(text(R.string.donation_give))
        assertTrue(screen.awaits(text(R.string.donation_outdated)))
        server.donations.consentVersion = "1"
        // With the check taken off the server, giving fails; the check is put back under the same
        // id afterwards.
        val check = server.checks.checks.remove(first)!!
        screen.click(text(R.string.donation_give))
        assertTrue(screen.awaits(text(R.string.donation_failed)))
        server.checks.checks[first] = check
        // Details, consent to the attributes, tone 3 and the 25 to 34 band; the server has to
        // store exactly these, with the first check's id.
        screen.click(text(R.string.donation_details))
        screen.click(text(R.string.donation_attributes_consent))
        screen.click(text(R.string.donation_tone, 3))
        screen.click(text(R.string.donation_age_25_34))
        screen.click(text(R.string.donation_give))
        assertTrue(screen.awaits(text(R.string.you_overview)))
        val given = server.donations.given.getValue(card).single()
        assertEquals(listOf(first, 3, "25-34"), listOf(given.check, given.tone, given.ageBand))

        // Not now lets the pictures go.
        val second = renewed(card)
        screen.click(text(R.string.donation_not_now))
        assertTrue(screen.awaits(text(R.string.you_overview)))
        assertTrue(second in server.donations.letGo)

        // Let go meanwhile, then the key moved to another card: only skipping is left.
        server.donations.letGo += renewed(card)
        // renewed() above let the check go on the server before give is pressed, so giving is
        // answered as too late.
        screen.click(text(R.string.donation_give))
        assertTrue(screen.awaits(text(R.string.donation_too_late)))
        screen.click(text(R.string.donation_continue))
        renewed(card)
        // Emptying the card's members and asking for KEY's identity again moves the key off this
        // card, so giving is refused as not yours.
        server.identities.getValue(card).members.clear()
        server.identity(KEY)
        screen.click(text(R.string.donation_give))
        assertTrue(screen.awaits(text(R.string.donation_not_yours)))
        screen.click(text(R.string.donation_continue))
        assertTrue(screen.awaits(text(R.string.you_overview)))
        // Across all these prompts, only the first gift reached the server.
        assertEquals(1, server.donations.given.values.sumOf { it.size })
    }

    @Test
    fun theDonationsSectionCountsThemAsksKeepsAndDeletesAtOnceOrWithinItsDays() {
        val card = server.identity(KEY).address
        // One donation dated now, so it is still in intake.
        server.donations.given[card] = mutableListOf(StubDonations.Donation("recent", System.currentTimeMillis(), null, null))
        unlocked()
        screen.click(text(R.string.tab_you))
        // The count text for one donation, taken from the same plural resource the app uses.
        val count = app.resources.getQuantityString(R.plurals.donation_settings_count, 1, 1)
        assertTrue(screen.awaits(count))
        val confirm = text(R.string.donation_settings_delete_confirm, days(30))
        screen.click(text(R.string.donation_settings_delete))
        assertTrue(screen.awaits(confirm))
        screen.click(text(R.string.donation_settings_keep))
        assertFalse(screen.shows(confirm))
        // The first click opens the confirmation and the second confirms the deletion.
        screen.click(text(R.string.donation_settings_delete))
        screen.click(text(R.string.donation_settings_delete))
        // Still in intake: erased at once.
        assertTrue(screen.awaits(text(R.string.donation_settings_deleted_erased)))
        assertFalse(server.donations.given.containsKey(card))

        // An older donation is in a data set already, rebuilt without it within its days.
        server.donations.given[card] = mutableListOf(StubDonations.Donation("older", System.currentTimeMillis() - 2 * DAY_MS, null, null))
        // The older donation is dated two days back, so deleting it is answered as pending for 30
        // days instead of erased.
        screen.click(text(R.string.tab_map))
        screen.click(text(R.string.tab_you))
        assertTrue(screen.awaits(count))
        screen.click(text(R.string.donation_settings_delete))
        screen.click(text(R.string.donation_settings_delete))
        assertTrue(screen.awaits(text(R.string.donation_settings_deleted_pending, days(30))))
    }

    /** Renews [card] from the You tab's strip once its pass lapsed, and leaves the passed page; returns the check. */
    private fun renewed(card: String): String {
        // An expiry one second in the past lapses the pass, so the renewal strip appears once the
        // tab is read again.
        server.cards.attest(card, now - 1, 0)
        screen.click(text(R.string.tab_map))
        screen.click(text(R.string.tab_you))
        assertTrue(screen.awaits(RENEW))
        screen.click(RENEW)
        capture()
        assertTrue(screen.awaits(text(R.string.verify_done_button)))
        screen.click(text(R.string.verify_done_button))
        assertTrue(screen.awaits(text(R.string.donation_title)))
        // Picks the only check with a token that no earlier call has returned and records it, so
        // each call yields its own renewal's check; single() throws if there is none or more than
        // one.
        return server.checks.checks.filterValues { it.token != null }.keys.single { it !in seenChecks }.also { seenChecks += it }
    }

    /**
     * Checks already returned by renewed() in this test.
     */
    private val seenChecks = mutableSetOf<String>()

    /**
     * The plural day count, formatted the way the app formats it.
     */
    private fun days(n: Int) = app.resources.getQuantityString(R.plurals.donation_days, n, n)

    /** A card of [KEY]'s with a move to another key pending; returns its address. */
    private fun pendingRotation(): String = server.identity(KEY).address.also { card ->
        val rotation = StubCards.Rotation(0, now + 3_600, SigningKey.generate().publicKey())
        // The rotation ends one hour from now and points to a freshly generated key.
        server.cards.put(card, StubCards.Card(KEY, emptyList(), rotation))
    }

    /** The cancel's face check, from the alert to its passed token. */
    private fun checkItsMe() {
        screen.click(text(R.string.rotation_cancel_check_button))
        capture()
        assertTrue(screen.awaits(text(R.string.rotation_cancel_checked)))
    }

    /** Starts the check and hands the app's frame analyser bright frames until the capture ends. */
    @Suppress("UNCHECKED_CAST")
    private fun capture() {
        screen.click(text(R.string.verify_start_button))
        // The activity's private camera field and CameraCapture's private onFrame field are read
        // by reflection; a null onFrame after a non-null one means the capture has ended.
        val camera = MainActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(started.get())
        val analyser = CameraCapture::class.java.getDeclaredField("onFrame").apply { isAccessible = true }
        var seen = false
        // At most 200 rounds about 20 ms apart, some four seconds, before the test fails.
        for (second in 0L until 200) {
            // Called only for its effect on the screen; the result is ignored.
            screen.shows("")
            val onFrame = analyser.get(camera) as ((Frame) -> Unit)?
            if (onFrame == null && seen) return
            // Each frame is 16 bytes of value 100, matching 4 by 4, and is stamped in nanoseconds
            // from the loop counter, so frames are one second apart.
            onFrame?.invoke(Frame(ByteArray(16) { 100 }, 4, 4, 0, second * 1_000_000_000))
            seen = seen || onFrame != null
            Thread.sleep(20)
        }
        fail("the capture did not end")
    }

    /** Opens the app, brings the stand-in's [KEY] in by its recovery phrase and sets a PIN. */
    private fun unlocked() {
        // A fresh activity each time, which replaces started and screen.
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = TestScreen(started.get())
        assertTrue(screen.awaits(text(R.string.doors_title)))
        screen.click(text(R.string.doors_log_in_button))
        screen.click(text(R.string.doors_seed_phrase_button))
        // The phrase is typed into the import field and imported; the same PIN is then typed twice
        // to set it up.
        screen.type(text(R.string.import_label), PHRASE)
        screen.click(text(R.string.import_button))
        assertTrue(screen.awaits(text(R.string.import_continue_button)))
        screen.click(text(R.string.import_continue_button))
        screen.type(text(R.string.pin_label), PIN)
        screen.type(text(R.string.pin_again_label), PIN)
        screen.click(text(R.string.set_up_button))
        assertTrue(screen.awaits(text(R.string.tab_you)))
    }

    private fun unlock() {
        assertTrue(screen.awaits(text(R.string.unlock_title)))
        screen.type(text(R.string.pin_label), PIN)
        screen.click(text(R.string.unlock_button))
        assertTrue(screen.awaits(text(R.string.tab_you)))
    }

    /**
     * Formats the string resource with the given arguments, as the app does.
     */
    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    private companion object {
        // The recovery phrase unlocked() imports; KEY is derived from it.
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        /** The phrase's key at m/44'/501'/0'/0'. */
        const val KEY = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"
        // The PIN set up by unlocked() and typed again by unlock().
        const val PIN = "246810"
        // Milliseconds in a day: 24 x 3600 x 1000 = 86 400 000.
        const val DAY_MS = 24 * 3600 * 1000L
        /** The renewal strip's button, whose text is written in the code. */
        const val RENEW = "Renew with World ID"
    }
}
