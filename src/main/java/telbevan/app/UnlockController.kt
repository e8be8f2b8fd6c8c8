package telbevan.app

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.account.AccountApi
import telbevan.app.account.LoginLink
import telbevan.app.chain.SolanaRpc
import telbevan.app.doors.BrokenCardException
import telbevan.app.doors.HardwareDoor
import telbevan.app.doors.NewWallet
import telbevan.app.doors.SeedPhraseDoor
import telbevan.app.doors.TelbevanLogin
import telbevan.app.ffi.CardException
import telbevan.app.ffi.EnvelopeException
import telbevan.app.ffi.OpaqueException
import telbevan.app.ffi.SeedException
import telbevan.app.ffi.SigningKey
import telbevan.app.ledger.AndroidLedgerPermissions
import telbevan.app.ledger.DmkLedgerDevices
import telbevan.app.ledger.FoundDevice
import telbevan.app.ledger.LedgerException
import telbevan.app.ledger.LedgerProblem
import telbevan.app.ledger.LedgerPrompt
import telbevan.app.ledger.SolanaApp
import telbevan.app.ledger.textResource
import telbevan.app.net.ApiException
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.SoftwareSigner
import telbevan.app.vault.AccountKind
import telbevan.app.vault.AccountKindStore
import telbevan.app.vault.HardwareKeyRecord
import telbevan.app.vault.HardwareKeyStore
import telbevan.app.vault.PrivacyLockStore
import telbevan.app.vault.UnlockException
import telbevan.app.vault.Vault
import telbevan.app.verify.NewAccount
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Everything before the wallet is unlocked, and the lock itself: the doors (create, sign in,
 * import, hardware), the PIN setup, the PIN and biometric unlock, the privacy lock, the lock on
 * stop and the removal of the account.
 *
 * State is Compose state and changes on the main thread; the vault, the doors and the device work
 * on [vaultThread], one task at a time, while [busy] is set.
 */
class UnlockController(
    private val vault: Vault,
    private val biometrics: Biometrics,
    private val vaultThread: ExecutorService,
    private val main: Executor,
    private val seedDoor: SeedPhraseDoor,
    private val hardwareStore: HardwareKeyStore,
    private val hardware: HardwareSupport?,
    private val screenLock: ScreenLock,
    private val privacyLock: PrivacyLockStore,
    @Suppress("UNUSED_PARAMETER") accountApi: AccountApi,
    private val accountKinds: AccountKindStore,
    private val onNewAccount: (NewAccount) -> Unit,
    /** Erases the account from this phone; runs on [vaultThread]. */
    private val wipe: (SigningKey?) -> Unit,
    /** True while a check in progress needs the account to outlive a stop. */
    private val keepAccount: () -> Boolean,
    /** A clock that runs on through sleep, for the lockout countdown. */
    private val clock: () -> Long,
    private val scheduleAt: (delayMs: Long, task: () -> Unit) -> Unit,
) {
    /** What a hardware account needs: the devices, the Bluetooth permissions and the door. */
    class HardwareSupport(
        val devices: () -> DmkLedgerDevices,
        val permissions: AndroidLedgerPermissions,
        val door: HardwareDoor,
    )

    /** A line for the person, shown through [named]. */
    class Notice(@StringRes val text: Int)

    /** How the key being set up came to this phone; it picks the setup screen's text. */
    enum class Origin(@StringRes val body: Int) {
        NEW_WALLET(R.string.set_up_body_new_wallet),
        SEED_PHRASE(R.string.set_up_body_seed_phrase),
        SIGNED_IN(R.string.set_up_body_signed_in),
        RECOVERED(R.string.set_up_body_recovered),
    }

    sealed class Screen {
        /** Until [start] has read the vault. */
        data object Starting : Screen()

        data object Doors : Screen()

        /** The ways into an existing account. */
        data object LogIn : Screen()

        data object Create : Screen()

        /** A new wallet's words, shown this once. */
        data class Phrase(val words: List<String>) : Screen()

        data class SignIn(val username: String) : Screen()

        data object Import : Screen()

        /** The imported key, and the card it opens (null when none). */
        data class ImportFound(val address: String, val identityAddress: String?, val extra: Boolean) : Screen()

        /** The PIN for a key that is not stored yet. */
        data class SetUp(
            val origin: Origin,
            val address: String,
            val card: String?,
            val biometricAvailable: Boolean,
        ) : Screen()

        /** A new account, before it is offered to the signup check. */
        data class CreateReady(val hardware: Boolean) : Screen()

        data class Unlock(val biometric: Boolean, val lockedOutMillis: Long) : Screen()

        /** A hardware account waiting for the phone's screen lock; [screenLockSet] false means none can be asked. */
        data class PrivacyLocked(val screenLockSet: Boolean) : Screen()

        data class RemoveAccount(
            /** True when the account goes to make room for another: a login link's, or the one set up next. */
            val replace: Boolean,
            val kind: AccountKind,
            val back: Screen,
        ) : Screen()

        data class Unlocked(
            val address: String,
            val hardware: Boolean,
            val privacyLock: Boolean,
            val biometricEnabled: Boolean,
        ) : Screen()

        data object HardwareIntro : Screen()

        data class HardwareSearch(val scanning: Boolean, val devices: List<FoundDevice>) : Screen()

        data class HardwarePermission(
            val deviceName: String,
            val appVersion: String,
            val blindSigningEnabled: Boolean,
        ) : Screen()

        data class HardwarePaths(val candidates: List<HardwareDoor.Candidate>) : Screen()

        data class HardwareConfirm(val candidate: HardwareDoor.Candidate) : Screen()
    }

    var screen: Screen by mutableStateOf(Screen.Starting)
        private set
    var notice: Notice? by mutableStateOf(null)
        private set
    var busy by mutableStateOf(false)
        private set

    /** What the Ledger waits for the person to do, while it waits. */
    var prompt: LedgerPrompt? by mutableStateOf(null)
        private set

    /** The unlocked account's signer; null while locked. */
    var signer: AccountSigner? by mutableStateOf(null)
        private set

    /** The unlocked software key; null while locked and for a hardware account. */
    var signingKey: SigningKey? by mutableStateOf(null)
        private set

    /** Whether this phone can take a hardware wallet. */
    val hardwareSupported: Boolean get() = hardware != null

    /** True while the screen shows what must never linger, so a stop locks at once. */
    val showsSecret: Boolean get() = screen is Screen.Phrase

    /** A key on its way to the vault, and what to record with it. */
    private class Pending(val key: SigningKey, val kind: AccountKind, val fresh: Boolean)

    private var pending: Pending? = null
    private var wallet: NewWallet? = null
    /** The password of a key made by [createWithPassword], held until its signup check. */
    private var newPassword: String? = null
    private var pendingLogin: LoginLink? = null
    private var lockedUntil = 0L
    private var resumed = false
    private var prompted = false

    // The hardware flow's connection and what it found, kept for the back steps.
    private var app: SolanaApp? = null
    private var deviceName = ""
    private var candidates: List<HardwareDoor.Candidate> = emptyList()
    private var search: Screen.HardwareSearch? = null

    /** Reads the vault and opens on the doors, the lock, or a hardware account. */
    fun start() {
        work({
            val record = hardwareStore.read()
            when {
                record != null -> {
                    val signer = checkNotNull(hardware) { "a hardware account without hardware support" }
                        .devices().signer(record)
                    signer to (if (privacyLock.enabled()) lockedPrivately() else unlocked(record.address, true))
                }
                vault.isSetUp() -> null to Screen.Unlock(vault.biometricEnabled(), vault.lockedForMillis())
                else -> null to Screen.Doors
            }
        }) { (hardwareSigner, next) ->
            signer = hardwareSigner
            show(next)
            // A lockout carried over from before the start ends on time, as one begun here does.
            (next as? Screen.Unlock)?.lockedOutMillis?.takeIf { it > 0 }?.let(::lockOut)
            pendingLogin?.let { offerLogin(it) }
        }
    }

    fun close() {
        dropKeys()
        app?.close()
        app = null
    }

    fun onStarted() {
        // A delayed task's clock stops in deep sleep; this one does not.
        (screen as? Screen.Unlock)?.let { show(it.copy(lockedOutMillis = (lockedUntil - clock()).coerceAtLeast(0))) }
    }

    fun onResumed() {
        resumed = true
        promptOnce()
    }

    fun onPaused() {
        resumed = false
    }

    /** The app has been away too long: lock, unless a check in progress keeps the account. */
    fun onStopped() {
        if (keepAccount()) return
        prompted = false
        when (val current = screen) {
            is Screen.Unlocked ->
                if (!current.hardware) lock()
                else if (current.privacyLock) show(lockedPrivately())
            is Screen.Phrase -> {
                // The words were on screen and go with the stop; they cannot be shown again.
                dropKeys()
                show(Screen.Create)
                notice = Notice(R.string.notice_phrase_already_shown)
            }
            is Screen.SetUp, is Screen.ImportFound -> {
                // A key not yet under a PIN does not outlive a stop.
                dropKeys()
                show(Screen.Doors)
            }
            is Screen.CreateReady -> {
                // The account is stored by now: it locks like any other.
                dropKeys()
                start()
            }
            else -> {}
        }
    }

    /** Drops the key; the PIN or the biometric opens it again. */
    fun lock() {
        val current = screen as? Screen.Unlocked ?: return
        if (current.hardware) return
        dropKeys()
        prompted = false
        show(Screen.Unlock(current.biometricEnabled, 0))
    }

    // The doors.

    fun logIn() = show(Screen.LogIn)

    fun create() = show(Screen.Create)

    fun useSeedPhrase() = show(Screen.Import)

    fun signIn() = show(Screen.SignIn(""))

    fun useHardware() {
        if (hardware != null) show(Screen.HardwareIntro)
    }

    /** One step back in the flow, dropping what the left step held. */
    fun back() {
        when (screen) {
            Screen.LogIn, Screen.Create -> show(Screen.Doors)
            is Screen.SignIn, Screen.Import -> show(Screen.LogIn)
            is Screen.ImportFound -> {
                dropKeys()
                show(Screen.Import)
            }
            is Screen.SetUp, is Screen.Phrase -> {
                dropKeys()
                show(Screen.Doors)
            }
            Screen.HardwareIntro -> show(Screen.LogIn)
            is Screen.HardwareSearch -> show(Screen.HardwareIntro)
            is Screen.HardwarePermission, is Screen.HardwarePaths, is Screen.HardwareConfirm -> {
                app?.close()
                app = null
                show(search ?: Screen.HardwareIntro)
            }
            is Screen.RemoveAccount -> cancelRemoval()
            else -> {}
        }
    }

    /** A new wallet: its words, shown once. */
    fun createWallet() {
        work({ NewWallet.generate() }) { created ->
            dropKeys()
            wallet = created
            show(Screen.Phrase(checkNotNull(created.takePhrase())))
        }
    }

    /**
     * A new key that [password] opens once the signup check registers it: the key goes to the PIN
     * setup, the password waits for the signup. Until then the account's kind is not recorded.
     */
    fun createWithPassword(password: String) {
        work({ SigningKey.generate() }) { key ->
            setUpFor(Pending(key, AccountKind.UNKNOWN, fresh = true), Origin.NEW_WALLET, null)
            newPassword = password
        }
    }

    /** The words are written down: the wallet's key goes to the PIN setup. */
    fun phraseWritten() {
        val created = wallet ?: return show(Screen.Create)
        work({ created.deriveKey() }) { key ->
            created.close()
            wallet = null
            setUpFor(Pending(key, AccountKind.SEED, fresh = true), Origin.NEW_WALLET, null)
        }
    }

    fun submitSignIn(username: String, password: String) {
        if (password.isEmpty()) {
            notice = Notice(R.string.notice_password_empty)
            return
        }
        work({ TelbevanLogin().signIn(username.trim(), password) }) { result ->
            setUpFor(Pending(result.key, AccountKind.PASSWORD, fresh = false), Origin.SIGNED_IN, result.identityAddress)
        }
    }

    /** Opens [phrase] at [account]; the card it finds, or none, is shown before the PIN. */
    fun importPhrase(phrase: String, account: UInt) {
        work({ seedDoor.open(phrase, account) }) { opened ->
            dropKeys()
            pending = Pending(opened.key, AccountKind.SEED, fresh = false)
            val card = opened.card
            show(Screen.ImportFound(opened.key.publicKey(), card?.identityAddress, card?.isPrimaryAuthority == false))
        }
    }

    /** Takes the imported key; [signUp] offers it to the signup check once set up. */
    fun useImportedKey(signUp: Boolean) {
        val found = screen as? Screen.ImportFound ?: return
        val key = pending?.key ?: return
        // Handed over, not dropped: the setup takes this very key.
        pending = null
        setUpFor(Pending(key, AccountKind.SEED, fresh = signUp), Origin.SEED_PHRASE, found.identityAddress)
    }

    /** Stores the pending key under [pin], then offers biometric unlock when [alsoBiometric]. */
    fun setUp(pin: String, alsoBiometric: Boolean) {
        val held = pending ?: return
        work({
            vault.setUp(pin, held.key.secret())
            if (held.kind != AccountKind.UNKNOWN) accountKinds.write(held.kind)
            if (held.fresh) Screen.CreateReady(false) else unlocked(held.key.publicKey(), false)
        }) { next ->
            pending = null
            hold(held.key)
            show(next)
            if (alsoBiometric) enableBiometric()
        }
    }

    /** The new account goes to the signup check, or [later] to the wallet alone. */
    fun signUpNow() = leaveCreateReady(true)

    fun later() = leaveCreateReady(false)

    private fun leaveCreateReady(signUp: Boolean) {
        val ready = screen as? Screen.CreateReady ?: return
        val account = signer ?: return
        work({ unlocked(account.address, ready.hardware) }) { next ->
            show(next)
            if (signUp) onNewAccount(NewAccount(signer = account, password = newPassword, key = signingKey))
            newPassword = null
        }
    }

    /** The signup check made the account; a password it registered now opens it too. */
    fun accountCreated(account: NewAccount) {
        if (account.password == null || signingKey == null) return
        vaultThread.execute { runCatching { accountKinds.write(AccountKind.PASSWORD) } }
    }

    /** A card recovery's new key: it is set up under a PIN like any other. */
    fun holdRecoveredKey(key: SigningKey, identity: String) {
        setUpFor(Pending(key, AccountKind.PASSWORD, fresh = false), Origin.RECOVERED, identity)
    }

    /** A login link: sign in to its account, after removing the one here if there is one. */
    fun offerLogin(link: LoginLink) {
        pendingLogin = link
        val current = screen
        if (current == Screen.Starting) return
        work({ if (vault.isSetUp() || hardwareStore.exists()) kindHere() else null }) { kind ->
            if (kind != null) {
                show(Screen.RemoveAccount(replace = true, kind = kind, back = current))
            } else {
                pendingLogin = null
                dropKeys()
                show(Screen.SignIn(link.username))
            }
        }
    }

    // The unlock.

    fun unlockWithPin(pin: String) = open { vault.unlock(pin) }

    fun unlockWithBiometric() {
        work({ vault.biometricUnlockCipher() }) { cipher ->
            biometrics.prompt(
                R.string.biometric_unlock_title,
                R.string.biometric_unlock_subtitle,
                R.string.biometric_negative,
                cipher,
                onAuthorised = { authorised -> open { vault.unlockWithBiometric(authorised) } },
                onCancelled = {},
                onFailed = { notice = Notice(R.string.notice_biometric_failed) },
            )
        }
    }

    /** Turns biometric unlock on: the new biometric key is made under the prompt. */
    fun enableBiometric() {
        work({ vault.biometricEnrolCipher() }) { cipher ->
            biometrics.prompt(
                R.string.biometric_enrol_title,
                R.string.biometric_enrol_subtitle,
                R.string.biometric_negative,
                cipher,
                onAuthorised = { authorised ->
                    signingKey?.let { key ->
                        work({ vault.enableBiometric(authorised, key.secret()) }) {
                            (screen as? Screen.Unlocked)?.let { show(it.copy(biometricEnabled = true)) }
                            notice = Notice(R.string.notice_biometric_on)
                        }
                    }
                },
                onCancelled = {},
                onFailed = { notice = Notice(R.string.notice_biometric_failed) },
            )
        }
    }

    fun disableBiometric() {
        work({ vault.disableBiometric() }) {
            (screen as? Screen.Unlocked)?.let { show(it.copy(biometricEnabled = false)) }
        }
    }

    /** Asks for the phone's screen lock, or lets the person in where none can be asked. */
    fun checkScreenLock() {
        val locked = screen as? Screen.PrivacyLocked ?: return
        if (!locked.screenLockSet) return reopenAfterPrivacyLock()
        screenLock.prompt(
            R.string.privacy_prompt_title,
            R.string.privacy_prompt_subtitle,
            onPassed = ::reopenAfterPrivacyLock,
            onCancelled = {},
            onFailed = { notice = Notice(R.string.notice_privacy_lock_failed) },
        )
    }

    /** Turns the privacy lock on, which needs a screen lock, or off, which needs passing it. */
    fun setPrivacyLock(on: Boolean) {
        val current = screen as? Screen.Unlocked ?: return
        val availability = screenLock.availability()
        if (availability != ScreenLock.Availability.AVAILABLE) {
            if (on) {
                notice = Notice(
                    if (availability == ScreenLock.Availability.NONE_SET) R.string.privacy_no_screen_lock
                    else R.string.privacy_screen_lock_unavailable,
                )
                return
            }
            return writePrivacyLock(current, false)
        }
        if (on) return writePrivacyLock(current, true)
        screenLock.prompt(
            R.string.privacy_off_prompt_title,
            R.string.privacy_prompt_subtitle,
            onPassed = { writePrivacyLock(current, false) },
            onCancelled = {},
            onFailed = { notice = Notice(R.string.notice_privacy_lock_failed) },
        )
    }

    // Removal.

    /** Asks before the account leaves this phone; [fromSetup] asks it as making room for another account. */
    fun askRemoveAccount(fromSetup: Boolean) {
        val current = screen
        work(::kindHere) { kind -> show(Screen.RemoveAccount(replace = fromSetup, kind = kind, back = current)) }
    }

    /** Keeps the account: back to where the question was asked. */
    fun cancelRemoval() {
        val asked = screen as? Screen.RemoveAccount ?: return
        pendingLogin = null
        show(asked.back)
    }

    fun removeAccount() {
        if (screen !is Screen.RemoveAccount) return
        val key = signingKey
        work({ wipe(key) }) {
            dropKeys()
            signer = null
            val link = pendingLogin
            pendingLogin = null
            show(if (link != null) Screen.SignIn(link.username) else Screen.Doors)
        }
    }

    fun kindOf(screen: Screen.Unlocked): AccountKind =
        if (screen.hardware) AccountKind.LEDGER else accountKinds.read()

    /** The kind of the account stored here, read on [vaultThread]. */
    private fun kindHere(): AccountKind = if (hardwareStore.exists()) AccountKind.LEDGER else accountKinds.read()

    // The hardware door.

    fun searchHardware() {
        val support = hardware ?: return
        if (!support.permissions.granted()) {
            // The search goes on once allowed; a refusal is named.
            support.permissions.request { granted ->
                if (granted) searchHardware() else notice = Notice(LedgerProblem.PERMISSION.textResource())
            }
            return
        }
        show(Screen.HardwareSearch(scanning = true, devices = emptyList()))
        work({ support.devices().scan() }) { found ->
            Screen.HardwareSearch(scanning = false, devices = found).let {
                search = it
                show(it)
            }
        }
    }

    fun connectHardware(device: FoundDevice) {
        val support = hardware ?: return
        work({ support.devices().open(device) { waiting -> main.execute { prompt = waiting } } }) { opened ->
            prompt = null
            app = opened
            deviceName = device.name
            recheckBlindSigning()
        }
    }

    fun recheckBlindSigning() {
        val opened = app ?: return
        work({ opened.version() to opened.blindSigningEnabled() }) { (version, blind) ->
            show(Screen.HardwarePermission(deviceName, version, blind))
        }
    }

    fun acceptHardwarePermission() {
        val support = hardware ?: return
        val opened = app ?: return
        work({ support.door.scan(opened) }) { found ->
            candidates = found
            show(Screen.HardwarePaths(found))
        }
    }

    fun chooseHardwareCandidate(candidate: HardwareDoor.Candidate) = show(Screen.HardwareConfirm(candidate))

    fun backToHardwarePaths() = show(Screen.HardwarePaths(candidates))

    fun confirmHardwareAddress() {
        val support = hardware ?: return
        val opened = app ?: return
        val candidate = (screen as? Screen.HardwareConfirm)?.candidate ?: return
        work({
            support.door.confirm(opened, candidate)
            val record = HardwareKeyRecord(candidate.address, candidate.path, deviceName)
            hardwareStore.write(record)
            support.devices().signer(record)
        }) { hardwareSigner ->
            opened.close()
            app = null
            signer = hardwareSigner
            show(
                if (candidate.identityAddress == null) Screen.CreateReady(true)
                else unlocked(candidate.address, true),
            )
        }
    }

    // The plumbing.

    private fun setUpFor(held: Pending, origin: Origin, card: String?) {
        dropKeys()
        pending = held
        show(Screen.SetUp(origin, held.key.publicKey(), card, biometrics.available()))
    }

    /** Opens the vault's [secret] into the key, and the wallet. */
    private fun open(secret: () -> ByteArray) {
        work({
            val bytes = secret()
            val key = try {
                SigningKey.fromSecret(bytes)
            } finally {
                bytes.fill(0)
            }
            key to unlocked(key.publicKey(), false)
        }) { (key, next) ->
            hold(key)
            show(next)
        }
    }

    private fun hold(key: SigningKey) {
        signingKey = key
        signer = SoftwareSigner(key)
    }

    /** Closes every key this controller holds. */
    private fun dropKeys() {
        signingKey?.close()
        signingKey = null
        // A hardware signer holds no secret and stays with its account.
        if (signer?.hardware != true) signer = null
        pending?.key?.close()
        pending = null
        wallet?.close()
        wallet = null
        newPassword = null
    }

    /** Read on [vaultThread]. */
    private fun unlocked(address: String, hardware: Boolean) =
        Screen.Unlocked(address, hardware, privacyLock.enabled(), !hardware && vault.biometricEnabled())

    private fun lockedPrivately() =
        Screen.PrivacyLocked(screenLock.availability() == ScreenLock.Availability.AVAILABLE)

    private fun reopenAfterPrivacyLock() {
        val account = signer ?: return
        work({ unlocked(account.address, true) }, ::show)
    }

    private fun writePrivacyLock(current: Screen.Unlocked, on: Boolean) {
        work({ privacyLock.setEnabled(on) }) {
            if (screen == current) show(current.copy(privacyLock = on))
        }
    }

    private fun show(next: Screen) {
        if (next !is Screen.Unlock && next !is Screen.PrivacyLocked) prompted = false
        screen = next
        promptOnce()
    }

    /** On the lock screens, the biometric or the screen lock is asked for once by itself. */
    private fun promptOnce() {
        if (!resumed || prompted || busy) return
        when (val current = screen) {
            is Screen.Unlock -> if (current.biometric && current.lockedOutMillis == 0L) {
                prompted = true
                unlockWithBiometric()
            }
            is Screen.PrivacyLocked -> if (current.screenLockSet) {
                prompted = true
                checkScreenLock()
            }
            else -> {}
        }
    }

    /** Runs [task] on the vault thread, then [done] on the main thread, or reports the failure. */
    private fun <T> work(task: () -> T, done: (T) -> Unit) {
        busy = true
        notice = null
        vaultThread.execute {
            val result = runCatching(task)
            main.execute {
                busy = false
                result.fold(done, ::fail)
            }
        }
    }

    private fun fail(error: Throwable) {
        // A search that failed is over, and can be started again.
        (screen as? Screen.HardwareSearch)?.let { if (it.scanning) screen = it.copy(scanning = false) }
        notice = Notice(
            when (error) {
                is UnlockException.WrongPin -> {
                    if (error.lockoutMillis > 0) lockOut(error.lockoutMillis)
                    R.string.notice_wrong_pin
                }
                is UnlockException.LockedOut -> {
                    lockOut(error.remainingMillis)
                    R.string.notice_locked_out
                }
                is UnlockException.PinTooShort -> R.string.notice_pin_too_short
                is UnlockException.BiometricNotEnabled -> R.string.notice_biometric_not_enabled
                is UnlockException.BiometricInvalidated -> {
                    (screen as? Screen.Unlock)?.let { screen = it.copy(biometric = false) }
                    R.string.notice_biometric_invalidated
                }
                is SeedException.UnknownWord -> R.string.notice_phrase_unknown_word
                is SeedException.Checksum -> R.string.notice_phrase_checksum
                is SeedException.WordCount -> R.string.notice_phrase_word_count
                is SeedException.AlreadyShown -> R.string.notice_phrase_already_shown
                is OpaqueException.WrongPassword -> R.string.notice_sign_in_failed
                is OpaqueException -> R.string.notice_sign_in_broken
                is EnvelopeException -> R.string.notice_envelope_failed
                is BrokenCardException -> R.string.notice_card_disagrees
                is CardException -> R.string.notice_card_unreadable
                is LedgerException -> {
                    prompt = null
                    error.problem.textResource()
                }
                // An unknown username and a wrong password are told apart by no one.
                is ApiException.Rejected -> when (error.status) {
                    401, 403, 404 -> R.string.notice_sign_in_failed
                    else -> R.string.notice_backend_refused
                }
                is SolanaRpc.RpcException -> R.string.notice_chain_busy
                is IOException -> R.string.notice_offline
                else -> R.string.notice_unexpected
            },
        )
    }

    private fun lockOut(millis: Long) {
        val current = screen as? Screen.Unlock ?: return
        lockedUntil = clock() + millis
        screen = current.copy(lockedOutMillis = millis)
        scheduleAt(millis) { onStarted() }
    }
}
