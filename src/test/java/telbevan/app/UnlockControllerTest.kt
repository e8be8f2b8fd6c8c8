package telbevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telbevan.app.UnlockController.Screen
import telbevan.app.account.HttpAccountApi
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.doors.SeedPhraseDoor
import telbevan.app.ffi.SigningKey
import telbevan.app.vault.AccountKindStore
import telbevan.app.vault.HardwareKeyStore
import telbevan.app.vault.KeystoreDeviceKeys
import telbevan.app.vault.PrivacyLockStore
import telbevan.app.vault.Vault
import telbevan.app.vault.VaultStorage
import telbevan.app.verify.NewAccount
import telbevan.stub.AndroidKeyStoreStandIn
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
    /**
     * One instance is shared by every controller a test builds, so keys made before a restart are
     * still there after it.
     */
    private val keys = KeystoreDeviceKeys("device", "biometric")
    /**
     * The Vault's clock: a test moves it by hand, alongside uptime, when a lockout must pass.
     */
    private var wall = 1_000_000L
    /**
     * The controller's clock, and BriefAbsence's in the tests that build one.
     */
    private var uptime = 0L
    /**
     * What keepAccount answers: while true, onStopped leaves the wallet unlocked.
     */
    private var keep = false
    /**
     * scheduleAt only appends (delay, task); nothing runs a task until a test takes it from this
     * list and calls it.
     */
    private val scheduled = mutableListOf<Pair<Long, () -> Unit>>()
    private val newAccounts = mutableListOf<NewAccount>()
    /**
     * Each key the controller hands to wipe, which may be null.
     */
    private val wiped = mutableListOf<SigningKey?>()

    /** Plays the system prompt's part: the person passes it. */
    private val biometrics = object : Biometrics {
        override fun available() = true
        override fun prompt(
            title: Int, subtitle: Int, negative: Int, cipher: Cipher,
            onAuthorised: (Cipher) -> Unit, onCancelled: () -> Unit, onFailed: (CharSequence) -> Unit,
        ) = onAuthorised(cipher)
    }

    /**
     * What availability() reports; AVAILABLE unless a test sets it otherwise.
     */
    private var lockAvailability = ScreenLock.Availability.AVAILABLE
    private var screenLockPrompts = 0

    /** Plays the system prompt's part: the person passes the screen lock. */
    private val screenLock = object : ScreenLock {
        override fun availability() = lockAvailability
        override fun prompt(
            title: Int, subtitle: Int, onPassed: () -> Unit, onCancelled: () -> Unit, onFailed: (CharSequence) -> Unit,
        ) {
            // Counts the prompts, then passes each one at once.
            screenLockPrompts++
            onPassed()
        }
    }

    /** Runs each task at once, so every step has finished when its call returns. */
    private val inline = object : AbstractExecutorService() {
        // Runs the task on the caller's thread, so a vault step is done before the controller's
        // call returns; the shutdown methods do nothing.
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
        // The vault is given this store's exists check, so both look at the same directory.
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
        // The steps go in the order the screens ask for them: door, new wallet, words written
        // down, PIN, then later().
        val controller = controller()
        controller.create()
        controller.createWallet()
        controller.phraseWritten()
        controller.setUp("123456", alsoBiometric)
        controller.later()
        return controller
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
        // Each of the first four wrong PINs only earns the wrong-PIN notice; the fifth starts a 30
        // 000 ms lockout, and exactly one release task is scheduled.
        repeat(4) {
            controller.unlockWithPin("000000")
            assertEquals(R.string.notice_wrong_pin, controller.notice?.text)
        }
        controller.unlockWithPin("000000")
        assertEquals(Screen.Unlock(false, 30_000), controller.screen)
        val (delay, release) = scheduled.single()
        assertEquals(30_000L, delay)

        // The lockout is the vault's, so a restart keeps it, and frees the door when it ends.
        val restarted = controller()
        assertEquals(Screen.Unlock(false, 30_000), restarted.screen)
        val (_, restartedRelease) = scheduled.last()
        restarted.unlockWithPin("123456")
        assertEquals(R.string.notice_locked_out, restarted.notice?.text)

        // Both clocks move 30 s before the releases run, since each release is run by hand.
        wall += 30_000
        uptime += 30_000
        release()
        restartedRelease()
        assertEquals(Screen.Unlock(false, 0), restarted.screen)
        assertEquals(Screen.Unlock(false, 0), controller.screen)
        controller.unlockWithPin("123456")
        val unlocked = controller.screen as Screen.Unlocked
        assertNotNull(controller.signer)

        // The gear's lock button.
        controller.lock()
        assertEquals(Screen.Unlock(false, 0), controller.screen)
        assertNull(controller.signer)
        assertNull(controller.signingKey)
        // A wallet made from words is not a hardware one.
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
        // After a new enrolment the biometric key no longer works: the unlock says so and the
        // screen drops its biometric option, leaving the PIN.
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

        // With keep set, a stop leaves the wallet unlocked; cleared, the next stop locks it and
        // drops the signing key.
        keep = true
        controller.onStopped()
        assertTrue(controller.screen is Screen.Unlocked)
        keep = false
        controller.onStopped()
        assertEquals(Screen.Unlock(false, 0), controller.screen)
        assertNull(controller.signingKey)
    }
}
