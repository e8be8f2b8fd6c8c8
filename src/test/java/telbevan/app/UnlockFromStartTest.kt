package telbevan.app

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.location.LocationManager
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import telbevan.app.account.HttpAccountApi
import telbevan.app.ffi.Seed
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.sealPasswordEnvelope
import telbevan.app.ffi.startPasswordRegistration
import telbevan.app.ledger.DmkLedgerDevices
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.Json
import telbevan.app.net.PlatformSession
import telbevan.app.platform.ConnectGrantStore
import telbevan.app.platform.PageProvider
import telbevan.app.platform.PlatformOrigin
import telbevan.app.signer.SoftwareSigner
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64

/** The way in and the lock, run from the start: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UnlockFromStartTest {
    /**
     * The Robolectric application: source of the strings and of the files directory.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so each test starts its own server.
     */
    private val server = StubServer().start()
    private lateinit var run: ActivityController<MainActivity>
    private lateinit var screen: TestScreen
    /**
     * Read again on each use, from the active network's config under the files directory: the
     * removal test checks it is gone, and the page test keeps its grants there.
     */
    private val vaultDir get() = ActiveNetwork.config.vaultDirectory(app.filesDir)

    /**
     * A string resource, formatted with [args], so the assertions follow the app's own wording.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before
    fun host() {
        AndroidKeyStoreStandIn.install()
        server.install()
    }

    @After
    fun stop() {
        // Without this, a test's windows, with their compositions and endless frames, would run on
        // into the next test.
        TestScreen.closeWindows()
        server.close()
    }

    private fun start(intent: Intent? = null) {
        // setup() takes the activity through create, start and resume; a fresh TestScreen is
        // needed for each new activity.
        run = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        screen = TestScreen(run.get())
    }

    /**
     * Up to three rounds of awaits, each about two seconds; on failure the message lists every
     * text on screen.
     */
    private fun sees(text: String) = assertTrue("$text in ${screen.texts()}", (1..3).any { screen.awaits(text) })

    private fun idle() = TestScreen.settle()

    /** [time] passes on the looper's clock; what falls due runs, a task at a time. */
    private fun pass(time: Duration) {
        // Moves only the looper's clock; settle() then runs what fell due, a task at a time, up to
        // 1000 tasks.
        ShadowSystemClock.advanceBy(time)
        idle()
    }

    /** The app goes to the background and comes back. */
    private fun away(forMs: Long = 0) {
        // The lifecycle calls the system makes when the app leaves and comes back, with [forMs]
        // passing between them on the looper's clock.
        run.pause().stop()
        pass(Duration.ofMillis(forMs))
        run.restart().resume()
    }

    /**
     * The system biometric prompt's part: the person passes it, and it hands the app's callback
     * back the cipher it was given (Robolectric's own success hands back none).
     */
    private fun passBiometric() {
        idle()
        // The cipher the app handed its prompt is kept in androidx's BiometricViewModel and is
        // read from there by reflection.
        val model = ViewModelProvider(run.get())[androidx.biometric.BiometricViewModel::class.java]
        val crypto = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject>(model, "getCryptoObject")
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        val callback = ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback")
        // Clearing the shadow's session before the callback runs means a prompt the app opens in
        // reply starts a session of its own.
        ShadowBiometricPrompt.reset()
        callback.onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, BiometricPrompt.CryptoObject(crypto.cipher!!)),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            ),
        )
        idle()
    }

    /** The screen lock prompt, passed. */
    private fun passScreenLock() {
        idle()
        // The shadow's own success hands back no cipher, which is enough here: the screen lock
        // prompt takes none.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
    }

    /** The system's permission question, answered by the person. */
    private fun answerPermissions(granted: Boolean) {
        idle()
        // The last request the activity made; when [granted], every permission in it is granted to
        // the app.
        val asked = shadowOf(run.get()).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The system clears its request in flight as it answers it.
        ReflectionHelpers.setField(run.get(), "mHasCurrentPermissionsRequest", false)
        // One result for each permission asked: all granted or all denied.
        run.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        idle()
    }

    private fun setPin(pin: String = "123456") {
        sees(s(R.string.set_up_title))
        screen.type(s(R.string.pin_label), pin)
        screen.type(s(R.string.pin_again_label), pin)
        screen.click(s(R.string.set_up_button))
    }

    /** A new wallet from the doors: its twelve words confirmed, under PIN 123456, then the wallet or the signup. */
    private fun create(biometric: Boolean = false, signUp: Boolean = false) {
        // From the doors to the seed-phrase door: create, other ways, seed.
        sees(s(R.string.doors_title))
        screen.click(s(R.string.doors_create_button))
        screen.click(s(R.string.create_other_ways))
        screen.click(s(R.string.create_seed_button))
        sees(s(R.string.phrase_title))
        // Exactly twelve lines of the form "1. word" must be on screen.
        assertEquals(12, screen.texts().count { Regex("\\d+\\. [a-z]+").matches(it) })
        screen.tick(s(R.string.phrase_confirm))
        screen.click(s(R.string.phrase_continue_button))
        sees(s(R.string.set_up_title))
        // The phone has a strong biometric: it is offered, and taken when [biometric].
        if (!biometric) screen.tick(s(R.string.set_up_also_biometric))
        setPin()
        sees(s(R.string.create_ready_title))
        // The biometric is turned on after set-up, once the ready screen shows; the prompt is
        // passed with the cipher the app gave it.
        if (biometric) passBiometric()
        // [signUp] picks the ready screen's main button; otherwise it is declined.
        screen.click(s(if (signUp) R.string.create_ready_button else R.string.create_ready_cancel))
    }

    private fun gear() {
        sees(s(R.string.tab_you))
        // The gear stays open across a lock.
        if (screen.shows(s(R.string.unlocked_key_title))) return
        screen.click(s(R.string.tab_you))
        screen.click(s(R.string.gear_title))
        sees(s(R.string.unlocked_key_title))
    }

    /**
     * Types the PIN, taps unlock, then runs what the unlock posted to the main looper.
     */
    private fun unlockWith(pin: String) {
        screen.type(s(R.string.pin_label), pin)
        screen.click(s(R.string.unlock_button))
        idle()
    }

    @Test
    fun createsAWalletWithBiometricUnlockWhichANewEnrolmentLeavesToThePin() {
        start()
        create(biometric = true)
        gear()
        assertTrue(screen.shows(s(R.string.unlocked_biometric_on)))
        screen.click(s(R.string.unlocked_lock_button))
        sees(s(R.string.unlock_title))
        // The lock screen asks for the biometric by itself.
        passBiometric()
        sees(s(R.string.unlocked_key_title))
        screen.click(s(R.string.unlocked_biometric_off_button))
        sees(s(R.string.unlocked_biometric_offer))
        screen.click(s(R.string.unlocked_biometric_on_button))
        passBiometric()
        sees(s(R.string.unlocked_biometric_on))

        // The next tap on lock brings up the lock screen, whose own biometric try fails on the new
        // enrolment and falls back to the PIN.
        AndroidKeyStoreStandIn.enrolNewBiometric()
        screen.click(s(R.string.unlocked_lock_button))
        sees(s(R.string.notice_biometric_invalidated))
        assertFalse(screen.shows(s(R.string.unlock_use_biometric)))
        unlockWith("123456")
        sees(s(R.string.unlocked_key_title))
    }

    @Test
    @Config(instrumentedPackages = ["telbevan.app.vault"]) // The vault's clock is the host's, so the backoff's time can pass.
    fun wrongPinsLockTheDoorForTheBackoffAndAStopLocksAndRemovalWipes() {
        start()
        create()
        gear()
        screen.click(s(R.string.unlocked_lock_button))
        // Five wrong PINs, as in the controller test: the fifth brings on the lockout.
        repeat(5) {
            unlockWith("000000")
            sees(s(R.string.notice_wrong_pin))
        }
        sees(s(R.string.unlock_locked_out))
        // Started again during the lockout, the door still opens when it ends.
        run.recreate()
        // recreate() makes a new activity; the old TestScreen still points at the one it replaced.
        screen = TestScreen(run.get())
        sees(s(R.string.unlock_locked_out))
        // Thirty seconds on the looper's clock, with the vault's host clock instrumented, run the
        // release, and the lockout notice goes.
        pass(Duration.ofSeconds(30))
        assertFalse(screen.shows(s(R.string.unlock_locked_out)))
        unlockWith("123456")
        sees(s(R.string.tab_you))

        // A zero-length stop still locks.
        away()
        sees(s(R.string.unlock_title))
        unlockWith("123456")
        gear()
        // Replacing the account asks as making room for another; keeping the account goes back.
        screen.click(s(R.string.replace_account_button))
        sees(s(R.string.remove_account_replace_title))
        assertTrue(screen.shows(s(R.string.remove_account_seed)))
        screen.click(s(R.string.remove_account_keep))
        sees(s(R.string.unlocked_key_title))
        screen.click(s(R.string.remove_account_button))
        // Removal confirmed: the doors come back and the vault's directory is gone.
        screen.click(s(R.string.remove_account_confirm))
        sees(s(R.string.doors_title))
        assertFalse(vaultDir.exists())
    }

    @Test
    fun importsAPhraseWithItsCardAndNamesAFaultyPhrase() {
        val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"
        // The server holds a card for the Solana key at account 1 of this phrase, with an empty
        // passphrase.
        val card = server.identity(Seed.fromPhrase(phrase, "").use { it.deriveSolanaKey(1u) }.publicKey())
        start()
        sees(s(R.string.doors_title))
        screen.click(s(R.string.doors_log_in_button))
        screen.click(s(R.string.doors_seed_phrase_button))
        // A passphrase is not asked for: the screen says it is not supported.
        sees(s(R.string.import_passphrase_note))
        // Types the words and the account index, then taps import.
        fun import(words: String, account: String = "0") {
            screen.type(s(R.string.import_label), words)
            screen.type(s(R.string.import_account_index), account)
            screen.click(s(R.string.import_button))
        }
        import("abandon ".repeat(11) + "zzzz")
        sees(s(R.string.notice_phrase_unknown_word))
        import("abandon ".repeat(12).trim())
        sees(s(R.string.notice_phrase_checksum))
        import("abandon ".repeat(11).trim())
        sees(s(R.string.notice_phrase_word_count))
        // Account 0 opens no card: the key alone is offered.
        import(phrase)
        sees(s(R.string.import_none_title))
        screen.click(s(R.string.back_button))
        import(phrase, "1")
        sees(s(R.string.import_found_title))
        assertTrue(screen.shows(card.address))
        screen.click(s(R.string.import_continue_button))
        setPin()
        sees(s(R.string.tab_you))
    }

    @Test
    fun signsInWithAPasswordOnAPhoneWithoutBluetooth() {
        // No Bluetooth on this phone, so the hardware door must not be offered.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val key = SigningKey.generate()
        val card = server.identity(key.publicKey(), "alice")
        // The password's registration and envelope, as an enrolment leaves them.
        val registration = startPasswordRegistration("correct horse")
        val finish = registration.registration.finish(
            ByteBuffer.wrap(server.opaque.registrationResponse(registration.request, key.publicKey().toByteArray())),
        )
        server.passwordRecords[key.publicKey()] = finish.upload
        val session = PlatformSession().forSigner(SoftwareSigner(key))
        HttpAccountApi().storePasswordEnvelope(card.address, sealPasswordEnvelope(key, finish.exportKey, card.address), session.cookie)

        start()
        // The placeholder note shows first and goes once dismissed.
        sees(s(R.string.placeholder_note))
        screen.click(s(R.string.placeholder_note_dismiss))
        assertFalse(screen.shows(s(R.string.placeholder_note)))
        // No radio: the hardware door is not offered.
        assertTrue(screen.shows(s(R.string.doors_create_body_no_ledger)))
        screen.click(s(R.string.doors_log_in_button))
        assertFalse(screen.shows(s(R.string.doors_hardware_button)))
        screen.click(s(R.string.doors_telbevan_login_button))
        screen.type(s(R.string.sign_in_username_label), "alice")
        // A wrong password is refused with the sign-in failure notice, and the form stays for
        // another try.
        screen.type(s(R.string.sign_in_password_label), "wrong horse")
        screen.click(s(R.string.sign_in_button))
        sees(s(R.string.notice_sign_in_failed))
        screen.type(s(R.string.sign_in_password_label), "correct horse")
        screen.click(s(R.string.sign_in_button))
        sees(s(R.string.set_up_body_signed_in))
        sees(card.address)
        // The notification permission, once granted, takes the button away.
        screen.click(s(R.string.rotation_notifications_button))
        answerPermissions(granted = true)
        assertFalse(screen.shows(s(R.string.rotation_notifications_button)))

        // A password manager opened from the PIN field is a brief absence: the key waits.
        screen.type(s(R.string.pin_label), "123456")
        screen.type(s(R.string.pin_again_label), "123456")
        // With focus in the PIN field, a three-second absence leaves the set-up screen as it was.
        screen.focus(s(R.string.pin_label))
        away(forMs = 3_000)
        sees(s(R.string.set_up_body_signed_in))
        run.get().currentFocus?.clearFocus()
        screen.click(s(R.string.set_up_button))
        sees(s(R.string.tab_you))
    }

    @Test
    fun aLoginLinkARecoveredKeyAndANewAccountsSignup() {
        // A login link on the platform's own origin that names a username.
        fun link(username: String) = Intent(Intent.ACTION_VIEW, Uri.parse("${ActiveNetwork.config.platformOrigin}/login?username=$username"))
        start(link("alice"))
        sees(s(R.string.sign_in_title))
        assertTrue(screen.shows("alice"))

        // A card recovery's check hands its new key over (where the verify package's flow ends).
        ReflectionHelpers.getField<UnlockController>(run.get(), "controller").holdRecoveredKey(SigningKey.generate(), "card")
        sees(s(R.string.set_up_body_recovered))
        setPin()
        sees(s(R.string.tab_you))

        // A link for another account replaces the one here.
        run.newIntent(link("bob"))
        sees(s(R.string.remove_account_replace_title))
        screen.click(s(R.string.remove_account_confirm))
        sees(s(R.string.sign_in_title))
        assertTrue(screen.shows("bob"))

        // Two backs lead to the doors, and a new wallet that asks to sign up reaches the username
        // claim.
        screen.click(s(R.string.back_button))
        screen.click(s(R.string.back_button))
        create(signUp = true)
        sees(s(R.string.claim_username_title))
    }

    @Test
    fun signsInWithAHardwareWalletThatSignsForAPageBehindThePrivacyLock() {
        // Set before the activity starts; the kit's fakeDevice is read with !!, so the test fails
        // at once if no fake device is there.
        System.setProperty("ENABLE_FAKE", "true")
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Location is off from the start, so the search with permission granted must report it.
        location.setLocationEnabled(false)
        start()
        val fake = DmkLedgerDevices.get(app).kit.fakeDevice!!
        try {
            sees(s(R.string.doors_title))
            screen.click(s(R.string.doors_log_in_button))
            screen.click(s(R.string.doors_hardware_button))
            screen.click(s(R.string.hardware_search_button))
            // Denied first: the permission problem is named, and the search can be asked for
            // again.
            answerPermissions(granted = false)
            sees(s(R.string.ledger_problem_permission))
            screen.click(s(R.string.hardware_search_button))
            answerPermissions(granted = true)
            // Location off stops the search, which can then be started again.
            sees(s(R.string.ledger_problem_location_off))
            location.setLocationEnabled(true)
            // The app hears that the providers changed, as the system would tell it.
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            screen.click(s(R.string.hardware_search_again_button))
            sees("Nano X FAKE")

            // The device waits for its PIN, and then for the person to let the app open.
            fake.blindSigningEnabled = false
            fake.lock()
            screen.click("Nano X FAKE")
            sees(s(R.string.ledger_prompt_unlock))
            fake.unlock()
            sees(s(R.string.ledger_blind_signing_off))
            fake.blindSigningEnabled = true
            screen.click(s(R.string.ledger_blind_signing_recheck_button))
            sees(s(R.string.ledger_blind_signing_on))
            screen.click(s(R.string.ledger_permission_accept_button))
            sees(s(R.string.hardware_paths_none_title))
            screen.click(s(R.string.hardware_use_this_button))
            // The address refused on the device is named; approved, it is the account.
            fake.refuse = true
            screen.click(s(R.string.hardware_confirm_button))
            sees(s(R.string.ledger_problem_rejected))
            fake.refuse = false
            screen.click(s(R.string.hardware_confirm_button))
            sees(s(R.string.create_ready_ledger))
            screen.click(s(R.string.create_ready_cancel))
            gear()
            assertTrue(screen.shows(s(R.string.ledger_unlocked_key_body)))

            // The privacy lock is on: a return asks for the screen lock.
            assertTrue(screen.shows(s(R.string.privacy_setting_on)))
            // Background and back: the privacy lock asks for the screen lock before the wallet
            // shows.
            away()
            sees(s(R.string.privacy_locked_title))
            passScreenLock()
            sees(s(R.string.tab_you))
            gear()
            // Turning the privacy lock off asks for the screen lock too; after that a return shows
            // no lock.
            screen.click(s(R.string.privacy_setting_off_button))
            passScreenLock()
            sees(s(R.string.privacy_setting_off))
            away()
            assertFalse(screen.shows(s(R.string.privacy_locked_title)))

            // A page's message, signed on the device, then declined there.
            val page = PageProvider(PlatformOrigin(), ConnectGrantStore(vaultDir), { it.run() }, { it.run() })
            val replies = mutableListOf<Map<String, Any?>>()
            // Each request has id 1 and is accepted at once, as the person would accept it; the
            // reply's numbers come back as doubles.
            fun send(method: String, params: Map<String, Any?> = emptyMap()) {
                page.handle(Json.encode(mapOf("id" to 1.0, "method" to method, "params" to params)), run.get().pageSigners()) { replies += Json.parseObject(it) }
                page.accept()
            }
            send("connect")
            val hello = mapOf("message" to Base64.getEncoder().encodeToString("hello".toByteArray()))
            send("signMessage", hello)
            // Approved on the device, the message comes back signed, in the off-chain format.
            assertEquals("offchain", (replies.last()["result"] as Map<*, *>)["format"])
            fake.refuse = true
            send("signMessage", hello)
            // Refused on the device, the page gets error code 4001.
            assertEquals(4001.0, (replies.last()["error"] as Map<*, *>)["code"])
        } finally {
            // The kit is closed whether the test passes or fails.
            DmkLedgerDevices.get(app).kit.close()
        }
    }
}
