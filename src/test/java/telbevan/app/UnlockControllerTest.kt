package telbevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telbevan.app.UnlockController.Screen
import telbevan.app.account.HttpAccountApi
import telbevan.app.account.LoginLink
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.doors.SeedPhraseDoor
import telbevan.app.ffi.SigningKey
import telbevan.app.vault.AccountKind
import telbevan.app.vault.AccountKindStore
import telbevan.app.vault.HardwareKeyStore
import telbevan.app.vault.KeystoreDeviceKeys
import telbevan.app.vault.PrivacyLockStore
import telbevan.app.vault.Vault
import telbevan.app.vault.VaultStorage
import telbevan.app.ffi.Seed
import telbevan.app.ffi.sealPasswordEnvelope
import telbevan.app.ffi.startPasswordRegistration
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.nio.ByteBuffer
import telbevan.app.verify.NewAccount
import telbevan.stub.AndroidKeyStoreStandIn
import android.Manifest
import android.location.LocationManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telbevan.app.doors.HardwareDoor
import telbevan.app.ledger.AndroidLedgerPermissions
import telbevan.app.ledger.DmkLedgerDevices
import java.io.File
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher

/** The way in and the lock, through the controller as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
class UnlockControllerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var dir: File
    private val keys = KeystoreDeviceKeys("device", "biometric")
    private var wall = 1_000_000L
    private var uptime = 0L
    private var keep = false
    private val scheduled = mutableListOf<Pair<Long, () -> Unit>>()
    private val newAccounts = mutableListOf<NewAccount>()
    private val wiped = mutableListOf<SigningKey?>()

    /** Plays the system prompt's part: the person passes it. */
    private val biometrics = object : Biometrics {
        override fun available() = true
        override fun prompt(
            title: Int, subtitle: Int, negative: Int, cipher: Cipher,
            onAuthorised: (Cipher) -> Unit, onCancelled: () -> Unit, onFailed: (CharSequence) -> Unit,
        ) = onAuthorised(cipher)
    }

    private var lockAvailability = ScreenLock.Availability.AVAILABLE
    private var screenLockPrompts = 0

    /** Plays the system prompt's part: the person passes the screen lock. */
    private val screenLock = object : ScreenLock {
        override fun availability() = lockAvailability
        override fun prompt(
            title: Int, subtitle: Int, onPassed: () -> Unit, onCancelled: () -> Unit, onFailed: (CharSequence) -> Unit,
        ) {
            screenLockPrompts++
            onPassed()
        }
    }

    /** Runs each task at once, so every step has finished when its call returns. */
    private val inline = object : AbstractExecutorService() {
        override fun execute(command: Runnable) = command.run()
        override fun shutdown() {}
        override fun shutdownNow(): MutableList<Runnable> = mutableListOf()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }

    @Before
    fun installKeyStore() {
        AndroidKeyStoreStandIn.install()
        dir = folder.newFolder("vault")
    }

    /** A controller over [dir], started, as a new process would make it. */
    private fun controller(hardware: UnlockController.HardwareSupport? = null): UnlockController {
        val hardwareStore = HardwareKeyStore(dir)
        return UnlockController(
            vault = Vault(VaultStorage(dir), keys, exists = hardwareStore::exists) { wall },
            biometrics = biometrics,
            vaultThread = inline,
            main = Executor { it.run() },
            seedDoor = SeedPhraseDoor(CardLookup(SolanaRpc(UrlHttpTransport()))),
            hardwareStore = hardwareStore,
            hardware = hardware,
            screenLock = screenLock,
            privacyLock = PrivacyLockStore(dir),
            accountApi = HttpAccountApi(),
            accountKinds = AccountKindStore(dir),
            onNewAccount = { newAccounts += it },
            wipe = { key ->
                wiped += key
                dir.deleteRecursively()
                keys.deleteAll()
            },
            keepAccount = { keep },
            clock = { uptime },
            scheduleAt = { delay, task -> scheduled += delay to task },
        ).also { it.start() }
    }

    /** A wallet made through the create door, set up under PIN 123456, and unlocked. */
    private fun created(alsoBiometric: Boolean = false): UnlockController {
        val controller = controller()
        controller.create()
        controller.createWallet()
        controller.phraseWritten()
        controller.setUp("123456", alsoBiometric)
        controller.later()
        return controller
    }

    @Test
    fun createShowsTheWordsOnceThenSetsThePinAndOffersTheNewAccount() {
        val controller = controller()
        assertEquals(Screen.Doors, controller.screen)
        controller.create()
        controller.createWallet()
        val phrase = controller.screen as Screen.Phrase
        assertEquals(12, phrase.words.size)
        assertTrue(controller.showsSecret)

        controller.phraseWritten()
        val setUp = controller.screen as Screen.SetUp
        assertEquals(UnlockController.Origin.NEW_WALLET, setUp.origin)
        controller.setUp("123456", alsoBiometric = true)
        assertEquals(Screen.CreateReady(false), controller.screen)

        controller.signUpNow()
        assertEquals(Screen.Unlocked(setUp.address, false, true, true), controller.screen)
        assertEquals(setUp.address, newAccounts.single().signer.address)
        assertSame(controller.signingKey, newAccounts.single().key)
        assertEquals(AccountKind.SEED, controller.kindOf(controller.screen as Screen.Unlocked))

        // The next start finds the vault, with biometric unlock on.
        assertEquals(Screen.Unlock(biometric = true, lockedOutMillis = 0), controller().screen)
    }

    @Test
    fun aStopWhileTheWordsShowDropsThemForGood() {
        val controller = controller()
        controller.create()
        controller.createWallet()
        // MainActivity gives no grace while a secret is on screen.
        assertNull(BriefAbsence { uptime }.onStopped(controller.showsSecret))
        controller.onStopped()
        assertEquals(Screen.Create, controller.screen)
        assertEquals(R.string.notice_phrase_already_shown, controller.notice?.text)
        // Nothing was stored: the words were never confirmed.
        assertEquals(Screen.Doors, controller().screen)
    }

    @Test
    fun thePinUnlocksAndWrongPinsLockTheDoorForTheBackoffsTime() {
        created().lock()
        val controller = controller()
        repeat(4) {
            controller.unlockWithPin("000000")
            assertEquals(R.string.notice_wrong_pin, controller.notice?.text)
        }
        controller.unlockWithPin("000000")
        assertEquals(Screen.Unlock(false, 30_000), controller.screen)
        val (delay, release) = scheduled.single()
        assertEquals(30_000L, delay)

        // The lockout is the vault's, so a restart keeps it.
        val restarted = controller()
        assertEquals(Screen.Unlock(false, 30_000), restarted.screen)
        restarted.unlockWithPin("123456")
        assertEquals(R.string.notice_locked_out, restarted.notice?.text)

        wall += 30_000
        uptime += 30_000
        release()
        assertEquals(Screen.Unlock(false, 0), controller.screen)
        controller.unlockWithPin("123456")
        val unlocked = controller.screen as Screen.Unlocked
        assertNotNull(controller.signer)

        // The gear's lock button.
        controller.lock()
        assertEquals(Screen.Unlock(false, 0), controller.screen)
        assertNull(controller.signer)
        assertNull(controller.signingKey)
        assertFalse(unlocked.hardware)
    }

    @Test
    fun biometricUnlockTurnsOnUnlocksTurnsOffAndFallsBackToThePinAfterANewEnrolment() {
        val controller = created()
        controller.enableBiometric()
        assertTrue((controller.screen as Screen.Unlocked).biometricEnabled)
        controller.lock()
        assertEquals(Screen.Unlock(biometric = true, lockedOutMillis = 0), controller.screen)
        controller.unlockWithBiometric()
        assertTrue(controller.screen is Screen.Unlocked)

        controller.disableBiometric()
        assertFalse((controller.screen as Screen.Unlocked).biometricEnabled)
        controller.lock()
        controller.unlockWithBiometric()
        assertEquals(R.string.notice_biometric_not_enabled, controller.notice?.text)

        controller.unlockWithPin("123456")
        controller.enableBiometric()
        controller.lock()
        AndroidKeyStoreStandIn.enrolNewBiometric()
        controller.unlockWithBiometric()
        assertEquals(R.string.notice_biometric_invalidated, controller.notice?.text)
        assertEquals(Screen.Unlock(biometric = false, lockedOutMillis = 0), controller.screen)
        controller.unlockWithPin("123456")
        assertTrue(controller.screen is Screen.Unlocked)
    }

    @Test
    fun theLockOnStopSparesACheckThatKeepsTheAccount() {
        val controller = created()
        val absence = BriefAbsence { uptime }
        // A credential typed elsewhere is a brief absence: MainActivity parks the lock.
        absence.credentialFocus(this, true)
        assertEquals(BriefAbsence.Reason.CREDENTIALS.limitMs, absence.onStopped(controller.showsSecret))
        uptime += BriefAbsence.Reason.CREDENTIALS.limitMs
        assertTrue(absence.lapsed())

        keep = true
        controller.onStopped()
        assertTrue(controller.screen is Screen.Unlocked)
        keep = false
        controller.onStopped()
        assertEquals(Screen.Unlock(false, 0), controller.screen)
        assertNull(controller.signingKey)
    }

    @Test
    fun removalWipesTheAccountWithItsKey() {
        val controller = created()
        val key = controller.signingKey
        controller.askRemoveAccount(allDevices = true)
        val asked = controller.screen as Screen.RemoveAccount
        assertEquals(AccountKind.SEED, asked.kind)
        controller.cancelRemoval()
        assertTrue(controller.screen is Screen.Unlocked)

        controller.askRemoveAccount(allDevices = false)
        controller.removeAccount()
        assertSame(key, wiped.single())
        assertEquals(Screen.Doors, controller.screen)
        assertNull(controller.signer)
        assertEquals(Screen.Doors, controller().screen)
    }

    @Test
    fun aLoginLinkSignsInAfterReplacingTheAccountHere() {
        val fresh = controller()
        fresh.offerLogin(LoginLink("alice"))
        assertEquals(Screen.SignIn("alice"), fresh.screen)

        val controller = created()
        controller.offerLogin(LoginLink("bob"))
        assertTrue((controller.screen as Screen.RemoveAccount).replace)
        controller.removeAccount()
        assertEquals(Screen.SignIn("bob"), controller.screen)
    }

    @Test
    fun aRecoveredKeyIsHeldUntilItsPinIsSet() {
        val controller = controller()
        val key = SigningKey.generate()
        controller.holdRecoveredKey(key, "card")
        val setUp = controller.screen as Screen.SetUp
        assertEquals(UnlockController.Origin.RECOVERED, setUp.origin)
        assertEquals("card", setUp.card)
        controller.setUp("12345", alsoBiometric = false)
        assertEquals(R.string.notice_pin_too_short, controller.notice?.text)
        controller.setUp("123456", alsoBiometric = false)
        assertEquals(Screen.Unlocked(key.publicKey(), false, true, false), controller.screen)
        assertEquals(AccountKind.PASSWORD, controller.kindOf(controller.screen as Screen.Unlocked))
    }

    @Test
    fun aTypedPhraseNamesItsFault() {
        val controller = controller()
        controller.logIn()
        controller.useSeedPhrase()
        controller.importPhrase("abandon ".repeat(11) + "zzzz", "", 0u)
        assertEquals(R.string.notice_phrase_unknown_word, controller.notice?.text)
        controller.importPhrase("abandon ".repeat(12).trim(), "", 0u)
        assertEquals(R.string.notice_phrase_checksum, controller.notice?.text)
        controller.importPhrase("abandon ".repeat(11).trim(), "", 0u)
        assertEquals(R.string.notice_phrase_word_count, controller.notice?.text)
        assertEquals(Screen.Import, controller.screen)
    }

    @Test
    fun aPhraseWithItsCardIsImportedUnderAPin() = StubServer().start().use { server ->
        server.install()
        val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"
        val key = Seed.fromPhrase(phrase, "TREZOR").use { it.deriveSolanaKey(1u) }.publicKey()
        val card = server.identity(key)
        val controller = controller()
        controller.logIn()
        controller.useSeedPhrase()
        // Account 0 is on no card: the key is offered alone.
        controller.importPhrase(phrase, "TREZOR", 0u)
        assertNull((controller.screen as Screen.ImportFound).identityAddress)
        controller.back()
        controller.importPhrase(phrase, "TREZOR", 1u)
        assertEquals(Screen.ImportFound(key, card.address, extra = false), controller.screen)
        controller.useImportedKey(signUp = false)
        assertEquals(card.address, (controller.screen as Screen.SetUp).card)
        controller.setUp("123456", alsoBiometric = false)
        assertEquals(key, (controller.screen as Screen.Unlocked).address)
        assertEquals(AccountKind.SEED, controller.kindOf(controller.screen as Screen.Unlocked))
    }

    @Test
    fun aUsernameAndPasswordSignInUnderAPinAndAWrongPasswordIsNamed() = StubServer().start().use { server ->
        server.install()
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

        val controller = controller()
        controller.logIn()
        controller.signIn()
        controller.submitSignIn("alice", "wrong horse")
        assertEquals(R.string.notice_sign_in_failed, controller.notice?.text)
        controller.submitSignIn("alice", "correct horse")
        val setUp = controller.screen as Screen.SetUp
        assertEquals(UnlockController.Origin.SIGNED_IN, setUp.origin)
        assertEquals(card.address, setUp.card)
        controller.setUp("123456", alsoBiometric = false)
        assertEquals(key.publicKey(), (controller.screen as Screen.Unlocked).address)
        assertEquals(AccountKind.PASSWORD, controller.kindOf(controller.screen as Screen.Unlocked))
    }

    @Test
    fun aLedgerSignsInAndThePrivacyLockAsksForTheScreenLockOnReturn() = StubServer().start().use { server ->
        server.install()
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("ENABLE_FAKE", "true")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        val devices = DmkLedgerDevices.get(app)
        val support = UnlockController.HardwareSupport(
            { devices },
            AndroidLedgerPermissions(activity, launcher),
            HardwareDoor(CardLookup(SolanaRpc(UrlHttpTransport()))),
        )
        try {
            val controller = controller(support)
            controller.logIn()
            controller.useHardware()
            controller.searchHardware()
            val device = (controller.screen as Screen.HardwareSearch).devices.single()
            controller.connectHardware(device)
            assertEquals(Screen.HardwarePermission(device.name, "1.10.1", true), controller.screen)
            controller.acceptHardwarePermission()
            val candidate = (controller.screen as Screen.HardwarePaths).candidates.first()
            controller.chooseHardwareCandidate(candidate)
            controller.confirmHardwareAddress()
            // A fresh device opens no card: the new account is offered to the signup check.
            assertEquals(Screen.CreateReady(true), controller.screen)
            controller.signUpNow()
            assertEquals(Screen.Unlocked(candidate.address, true, true, false), controller.screen)
            assertTrue(newAccounts.single().signer.hardware)
            assertNull(controller.signingKey)

            // The privacy lock is on by default: a return asks for the screen lock.
            controller.onStopped()
            assertEquals(Screen.PrivacyLocked(screenLockSet = true), controller.screen)
            controller.onResumed()
            assertEquals(1, screenLockPrompts)
            assertTrue(controller.screen is Screen.Unlocked)

            lockAvailability = ScreenLock.Availability.NONE_SET
            controller.setPrivacyLock(false)
            assertFalse((controller.screen as Screen.Unlocked).privacyLock)
            controller.setPrivacyLock(true)
            assertEquals(R.string.privacy_no_screen_lock, controller.notice?.text)
            controller.onStopped()
            assertTrue(controller.screen is Screen.Unlocked)
            // The next start finds the hardware account, with its lock off.
            assertEquals(Screen.Unlocked(candidate.address, true, false, false), controller(support).screen)
        } finally {
            devices.kit.close()
        }
    }
}
