/*
 * Builds the app's whole object graph in onCreate and hands it to the WalletApp composition. Work
 * runs on two single-thread executors, one for the vault and one for everything else, and results
 * come back through an executor that posts to the main looper. Links and notification taps go
 * through offerLink, and pages route through route, which turns an AppRoutes decision into a
 * surface load, a native screen or a browser handoff. When the activity stops, BriefAbsence either
 * parks the lock behind a delayed holdCheck or locks at once. Locking runs controller.onStopped
 * and then dropSession, which clears every per-session controller, page and cookie.
 */
package telbevan.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.fragment.app.FragmentActivity
import telbevan.app.account.HttpAccountApi
import telbevan.app.account.LoginLink
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.doors.HardwareDoor
import telbevan.app.doors.SeedPhraseDoor
import telbevan.app.identity.IdentityController
import telbevan.app.identity.IdentityRepository
import telbevan.app.identity.IdentityStore
import telbevan.app.inbox.HttpInboxApi
import telbevan.app.inbox.InboxController
import telbevan.app.ledger.AndroidLedgerPermissions
import telbevan.app.ledger.DmkLedgerDevices
import telbevan.app.ledger.LedgerAvailability
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.PlatformSession
import telbevan.app.net.SessionCookieScope
import telbevan.app.platform.AndroidFilePicker
import telbevan.app.platform.AppRoutes
import telbevan.app.platform.CheckPurpose
import telbevan.app.platform.ConnectGrantStore
import telbevan.app.platform.PageProvider
import telbevan.app.platform.PlatformOrigin
import telbevan.app.platform.PlatformView
import telbevan.app.platform.SessionHandoff
import telbevan.app.platform.VerifyHandoff
import telbevan.app.profile.HttpProfileApi
import telbevan.app.profile.ProfileController
import telbevan.app.push.PushApi
import telbevan.app.push.PushController
import telbevan.app.push.PushEndpointStore
import telbevan.app.rotation.CancelController
import telbevan.app.rotation.RotationAlerts
import telbevan.app.rotation.RotationCancel
import telbevan.app.rotation.RotationPoll
import telbevan.app.scan.CodeScanner
import telbevan.app.vault.AccountKindStore
import telbevan.app.vault.HardwareKeyStore
import telbevan.app.vault.KeystoreDeviceKeys
import telbevan.app.vault.PrivacyLockStore
import telbevan.app.vault.Vault
import telbevan.app.vault.VaultStorage
import telbevan.app.verify.AndroidCameraPermission
import telbevan.app.verify.CameraCapture
import telbevan.app.verify.CameraPermission
import telbevan.app.verify.CheckHandoff
import telbevan.app.verify.DonationSettings
import telbevan.app.verify.Enrolment
import telbevan.app.verify.HttpDonationApi
import telbevan.app.verify.HttpVerificationApi
import telbevan.app.verify.PassLanding
import telbevan.app.verify.PendingRecovery
import telbevan.app.verify.Recovery
import telbevan.app.verify.RecoveryStore
import telbevan.app.verify.Renewal
import telbevan.app.verify.VerifyController
import telbevan.app.you.ActingController
import telbevan.app.you.HttpYouApi
import telbevan.app.you.Load
import telbevan.app.you.OwnProfile
import telbevan.app.you.SessionGate
import telbevan.app.you.YouController
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class MainActivity : FragmentActivity() {

    /**
     * All lateinit fields are assigned in onCreate, so reading one before onCreate reaches its
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var background: ExecutorService
    private lateinit var vaultThread: ExecutorService
    private lateinit var controller: UnlockController
    private lateinit var identity: IdentityController
    private lateinit var web: WebPage
    private lateinit var verify: VerifyController
    private lateinit var camera: CameraCapture
    private lateinit var pageCamera: CameraPermission
    private lateinit var scanner: CodeScanner
    private lateinit var pendingRecovery: PendingRecovery
    private lateinit var push: PushController
    private lateinit var donations: DonationSettings
    private lateinit var files: AndroidFilePicker
    private lateinit var sessionHandoff: SessionHandoff
    private lateinit var platformSession: PlatformSession
    private lateinit var you: YouController
    private lateinit var acting: ActingController
    private lateinit var inbox: InboxController
    private lateinit var profile: ProfileController
    private lateinit var cancel: CancelController

    private val shell = AppShell()

    /**
     * Shared with the file picker, every PlatformView and the composition, so all of them see the
     * same absence timing.
     */
    private val absence = BriefAbsence(SystemClock::elapsedRealtime)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs once a parked hold expires, and locks only if the absence has lapsed by then.
     */
    private val holdCheck = Runnable { if (absence.lapsed()) lockForStop() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Single-thread executors: work handed to either one runs in order.
        background = Executors.newSingleThreadExecutor()
        vaultThread = Executors.newSingleThreadExecutor()
        // Posting through the handler means callbacks given to main run later on the main thread,
        // even when execute is called from the main thread.
        val handler = Handler(Looper.getMainLooper())
        val main = Executor { command -> handler.post(command) }

        val network = ActiveNetwork.config
        val vaultDir = network.vaultDirectory(filesDir)
        val hardwareStore = HardwareKeyStore(vaultDir)
        val keys = KeystoreDeviceKeys(network.deviceKeyAlias, network.biometricKeyAlias)
        val vault = Vault(VaultStorage(vaultDir), keys, exists = hardwareStore::exists)

        val account = HttpAccountApi()
        val rpc = SolanaRpc(UrlHttpTransport())
        val cards = CardLookup(rpc)
        val identities = IdentityStore(vaultDir)
        // The permissions object is a lateinit local because the launcher's callback must refer to
        // it, yet the launcher has to be registered first, before the activity is started.
        lateinit var ledgerPermissions: AndroidLedgerPermissions
        val ledgerLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { ledgerPermissions.onResult() }
        ledgerPermissions = AndroidLedgerPermissions(this, ledgerLauncher)
        val hardware = LedgerAvailability.ifSupported {
            // Passing devices as a lambda defers DmkLedgerDevices.get until something asks for
            // devices.
            UnlockController.HardwareSupport(
                devices = { DmkLedgerDevices.get(applicationContext) },
                permissions = ledgerPermissions,
                door = HardwareDoor(cards),
            )
        }

        val biometrics = AndroidBiometrics(this, main)
        // Lambdas passed here read verify, push, identity and web when called, not when built, so
        // none may fire before those fields are assigned further down.
        controller = UnlockController(
            vault = vault,
            biometrics = biometrics,
            vaultThread = vaultThread,
            main = main,
            seedDoor = SeedPhraseDoor(cards),
            hardwareStore = hardwareStore,
            hardware = hardware,
            screenLock = AndroidScreenLock(this, main),
            privacyLock = PrivacyLockStore(vaultDir),
            accountApi = account,
            accountKinds = AccountKindStore(vaultDir),
            onNewAccount = { newAccount -> verify.offerSignup(newAccount) },
            wipe = { key ->
                // The push registration is withdrawn before the key and the vault are erased.
                push.withdrawForRemoval(key, key?.publicKey(), identities.read()?.identity)
                main.execute { dropSession() }
                // Before the directory goes, so that a refresh in flight cannot record the card again.
                identity.clear()
                vaultDir.deleteRecursively()
                runCatching { keys.deleteAll() }
                RotationAlerts(applicationContext, network).clear()
                // Page cookies and web storage go as well.
                main.execute {
                    // Posted to main, so these calls run on the main looper thread whichever
                    // thread runs wipe.
                    CookieManager.getInstance().removeAllCookies(null)
                    WebStorage.getInstance().deleteAllData()
                }
            },
            keepAccount = { verify.keepsAccountAcrossStop() },
            clock = SystemClock::elapsedRealtime,
            scheduleAt = { delay, task -> handler.postDelayed({ task() }, delay) },
        )
        // Identity lookups go through rpc and cards on background, with results delivered on main.
        identity = IdentityController(IdentityRepository(rpc, cards), background, main, identities)
        // After a cancel, identity is refreshed only while the controller shows an unlocked
        // screen, using that screen's address.
        cancel = CancelController(RotationCancel(rpc), background, main) {
            (controller.screen as? UnlockController.Screen.Unlocked)?.let { identity.refresh(it.address) }
        }

        val origin = PlatformOrigin()
        val grants = ConnectGrantStore(vaultDir)
        // pageCamera is assigned further down, so the picker gets a lambda that reads it when
        // needed.
        files = AndroidFilePicker(this, absence) { pageCamera }
        // Captures are cleared at creation as well as in dropSession.
        files.clearCaptures()
        // SessionHandoff's diagnostic lines are logged at warning level under TAG.
        sessionHandoff = SessionHandoff(network.apiBase, WebViewCookies(vaultThread)) { line ->
            Log.w(TAG, line)
        }
        // One page per surface; Jury opens on its own path, the rest on the root.
        val views = AppRoutes.Surface.entries.associateWith { surface ->
            PlatformView(
                surface,
                when (surface) {
                    // For example, the JURY surface loads /jury first, and any other surface loads
                    // /.
                    AppRoutes.Surface.JURY -> "/jury"
                    else -> "/"
                },
                origin,
                PageProvider(origin, grants, background, main),
                ::pageSigners,
                getString(R.string.app_name),
                network.apiBase,
                ::route,
                sessionHandoff,
                { renew, done -> appSessionForPage(renew, done, main) },
                files,
                absence,
            )
        }
        // WebPage holds the one PlatformView per surface, and web.all is how callers reach every
        // page.
        web = WebPage(views, origin, sessionHandoff)

        push = PushController(
            context = applicationContext,
            store = PushEndpointStore(vaultDir),
            register = PushApi(),
            background = background,
            main = main,
            network = network,
        )
        lateinit var notifications: AndroidNotificationPermission
        val notificationLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { notifications.onResult() }
        // Same lateinit pattern as the ledger permissions: the launcher's callback refers to an
        // object built after it.
        notifications = AndroidNotificationPermission(this, notificationLauncher)
        lateinit var cameraPermission: AndroidCameraPermission
        val cameraLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { cameraPermission.onResult() }
        cameraPermission = AndroidCameraPermission(this, cameraLauncher)
        // The file picker's lambda reads this field, so pages use the same camera permission
        // object as verification and the scanner.
        pageCamera = cameraPermission
        camera = CameraCapture(applicationContext)
        val verificationApi = HttpVerificationApi()
        val donationApi = HttpDonationApi()
        val landing = PassLanding(rpc)
        // Decoded handoffs go to the same verify.offerHandoff as handoff links.
        scanner = CodeScanner(applicationContext, cameraPermission, main) { handoff ->
            verify.offerHandoff(handoff)
        }
        val recovery = Recovery(verificationApi, rpc)
        val recoveryStore = RecoveryStore(vaultDir)
        platformSession = PlatformSession()
        // Each session change is passed to every page on the main thread.
        platformSession.onSession = { session ->
            main.execute { for (view in web.all) view.sessionChanged(session) }
        }
        // One gate over the platform session is shared by the You, acting and inbox controllers.
        val sessionGate = SessionGate(platformSession)
        val youApi = HttpYouApi()
        you = YouController(youApi, sessionGate, background, main)
        acting = ActingController(youApi, sessionGate, background, main)
        // Every page is told which group is being acted as.
        acting.onChange = { group ->
            for (view in web.all) view.setActing(group)
        }
        inbox = InboxController(HttpInboxApi(), sessionGate, background, main)
        // Lets the shell route paths from outside the pages through the same AppRoutes logic.
        shell.openPath = ::openPath
        donations = DonationSettings(
            api = donationApi,
            session = platformSession,
            background = background,
            main = main,
        )
        profile = ProfileController(HttpProfileApi(), platformSession, background, main)
        // After a pending recovery completes, identity is refreshed if the app is unlocked.
        pendingRecovery = PendingRecovery(recovery, recoveryStore, background, main) {
            (controller.screen as? UnlockController.Screen.Unlocked)?.let { identity.refresh(it.address) }
        }
        val enrolment = Enrolment(verificationApi, landing, account)
        val renewal = Renewal(verificationApi, landing)
        // The callbacks in order are: refresh identity when unlocked, store a recovered key, and
        // report a created account to the controller.
        verify = VerifyController(
            verificationApi,
            donationApi,
            landing,
            enrolment,
            renewal,
            recovery,
            platformSession,
            account,
            camera,
            cameraPermission,
            background,
            main,
            {
                (controller.screen as? UnlockController.Screen.Unlocked)
                    ?.let { identity.refresh(it.address) }
            },
            { opened ->
                recoveryStore.write(
                    RecoveryStore.Pending(
                        opened.identity, opened.key.publicKey(), opened.signature, null,
                    ),
                )
                // The pending record holding identity, public key and signature is written before
                // the controller takes the recovered key.
                controller.holdRecoveredKey(opened.key, opened.identity)
            },
            { created -> controller.accountCreated(created) },
        )
        val notes = PlaceholderNoteStore(vaultDir)
        val placeholderNote = PlaceholderNote(notes, background)

        setContent {
            // Composables reach the shared BriefAbsence through LocalBriefAbsence, not through
            // parameters.
            CompositionLocalProvider(LocalBriefAbsence provides absence) {
                WalletApp(
                    controller,
                    identity,
                    push,
                    notifications,
                    cancel,
                    web,
                    verify,
                    camera,
                    pendingRecovery,
                    donations,
                    profile,
                    scanner,
                    placeholderNote,
                    you,
                    acting,
                    inbox,
                    shell,
                )
            }
        }
        // Started after setContent, so the composition already observes the controller and push
        // state.
        controller.start()
        push.start()
        RotationPoll.schedule(this)
        // Cold start only; onNewIntent covers later intents.
        if (savedInstanceState == null) offerLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        offerLink(intent)
    }

    /**
     * The intent goes to both parsers, and each ignores anything but ACTION_VIEW; the notification
     * tap is read from NotificationTap, not from the intent.
     */
    private fun offerLink(intent: Intent?) {
        offerHandoff(intent)
        offerLogin(intent)
        takeNotificationTap()
    }

    private fun takeNotificationTap() {
        NotificationTap.take()?.let { target ->
            when (target) {
                // You opens the native screen directly, while a path is only queued in
                // shell.pendingPath, and only when origin.safePath accepts it.
                NotificationTarget.You -> shell.showYou()
                is NotificationTarget.Path -> {
                    web.origin.safePath(target.path)?.let { shell.pendingPath = it }
                }
            }
        }
    }

    /**
     * Called by each PlatformView when it navigates; the path is parsed against the origin and the
     * own username, and the result is weighed against the surface and the groups in
     * acting.memberOf.
     */
    internal fun route(surface: AppRoutes.Surface, path: String): PlatformView.Routing =
        apply(AppRoutes.decide(surface, AppRoutes.route(path, web.origin, ownUsername()), acting.memberOf))

    /**
     * Uses forOutside instead of decide because the path comes from no page; the resulting Routing
     * is discarded.
     */
    internal fun openPath(path: String) {
        apply(AppRoutes.forOutside(AppRoutes.route(path, web.origin, ownUsername()), acting.memberOf))
    }

    /**
     * Acting is applied before the destination, so a page opened here already sees the chosen
     * group.
     */
    private fun apply(decision: AppRoutes.Decision): PlatformView.Routing {
        // Inside this method, acting is the decision's value and this.acting is the controller:
        // Self clears the group, AsGroup sets its address, and null leaves it as it is.
        when (val acting = decision.acting) {
            AppRoutes.Acting.Self -> this.acting.set(null)
            is AppRoutes.Acting.AsGroup -> this.acting.set(acting.address)
            null -> {}
        }
        return when (val where = decision.where) {
            AppRoutes.Where.Stay -> PlatformView.Routing.STAY
            is AppRoutes.Where.Open -> {
                // The path loads into the target surface's own view, and then the shell switches
                // to that surface.
                web.view(where.surface).load(where.path)
                // youWeb is set only when opening YOU without acting as a group; it is never reset
                // here.
                if (where.surface == AppRoutes.Surface.YOU && this.acting.acting == null) {
                    shell.youWeb = true
                }
                shell.show(where.surface)
                PlatformView.Routing.TAKEN
            }
            is AppRoutes.Where.Native -> when (val route = where.route) {
                AppRoutes.Route.You -> {
                    shell.showYou()
                    PlatformView.Routing.TAKEN
                }
                AppRoutes.Route.Inbox -> {
                    shell.inbox = true
                    PlatformView.Routing.TAKEN
                }
                is AppRoutes.Route.Check -> check(route.handoff)
                else -> PlatformView.Routing.STAY
            }
        }
    }

    /** Without a signer the check is handed back to the browser. */
    private fun check(handoff: VerifyHandoff): PlatformView.Routing {
        // A signer is required for any check.
        val signer = controller.signer ?: return PlatformView.Routing.BROWSER
        // The identity address is known only in the Ready state, so a loading or failed identity
        // counts as none.
        val identityAddress = (identity.state as? IdentityController.State.Ready)?.snapshot?.identityAddress
        // After a renewal completes, reopen opens handoff.returnTo through openPath if one is
        // given.
        val reopen = {
            handoff.returnTo?.let(::openPath)
            Unit
        }
        return when (handoff.purpose) {
            CheckPurpose.VERIFY -> {
                // VERIFY always goes to renewal, even when identityAddress is null.
                verify.offerRenewal(signer, identityAddress) { reopen() }
                PlatformView.Routing.TAKEN
            }
            CheckPurpose.ENROLL -> {
                // For example, a signer with no identity yet is offered enrolment, while one with
                // an identity is offered renewal instead.
                if (identityAddress == null) verify.offerEnrolment(signer)
                else verify.offerRenewal(signer, identityAddress) { reopen() }
                PlatformView.Routing.TAKEN
            }
            // Recovery checks are always handed back to the browser.
            CheckPurpose.RECOVER -> PlatformView.Routing.BROWSER
        }
    }

    /** Null until the own profile has loaded. */
    private fun ownUsername(): String? =
        (you.profile as? Load.Ready<OwnProfile>)?.value?.username

    private fun offerLogin(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        // Links that LoginLink.parse rejects are ignored.
        LoginLink.parse(intent.dataString)?.let { link -> controller.offerLogin(link) }
    }

    private fun offerHandoff(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        CheckHandoff.parse(intent.dataString)?.let { handoff ->
            verify.offerHandoff(handoff)
        }
    }

    override fun onStart() {
        super.onStart()
        // Any parked holdCheck is cancelled first, and the absence decides on its own whether the
        // time away still requires a lock.
        mainHandler.removeCallbacks(holdCheck)
        if (absence.onStarted()) lockForStop()
        controller.onStarted()
        // Also done here so that a tap arriving while the activity already exists is picked up
        // when it comes to the front.
        takeNotificationTap()
    }

    override fun onResume() {
        super.onResume()
        controller.onResumed()
    }

    override fun onPause() { super.onPause(); controller.onPaused() }
    override fun onStop() {
        super.onStop()
        // A brief absence parks instead of locking; see [BriefAbsence].
        val hold = absence.onStopped(controller.showsSecret)
        if (hold != null) {
            mainHandler.postDelayed(holdCheck, hold)
        } else {
            lockForStop()
        }
    }

    /**
     * The controller locks before the session state is cleared.
     */
    private fun lockForStop() {
        controller.onStopped()
        dropSession()
    }

    /** Clears everything that belongs to the unlocked session. */
    private fun dropSession() {
        // Forgetting the absence and cancelling holdCheck stops a parked check from locking a
        // second time later.
        absence.forget()
        mainHandler.removeCallbacks(holdCheck)
        files.clearCaptures()
        identity.clear()
        cancel.clear()
        for (view in web.all) view.close()
        // Session cookies for SessionCookieScope.domain are taken back from the WebView store.
        sessionHandoff.takeBack(SessionCookieScope.domain)
        verify.clear()
        scanner.cancel()
        donations.clear()
        profile.clear()
        you.clear()
        acting.clear()
        inbox.clear()
        // The platform session is cleared last, after every controller that uses it.
        platformSession.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The parked check is removed so it cannot run against closed controllers.
        mainHandler.removeCallbacks(holdCheck)
        for (view in web.all) view.close()
        controller.close()
        push.close()
        camera.close()
        scanner.close()
        // shutdown lets queued tasks finish but refuses new ones with RejectedExecutionException,
        // which WebViewCookies.flush handles.
        background.shutdown()
        vaultThread.shutdown()
    }

    /**
     * Hands a page the app's session for the current signer: the stored one if it belongs
     * to that signer, otherwise a newly minted one for a software signer, otherwise null.
     */
    private fun appSessionForPage(
        renew: Boolean,
        done: (PlatformSession.Session?) -> Unit,
        main: Executor,
    ) {
        // The signer is read once; all later steps use this value, even if the controller changes
        // signer meanwhile.
        val signer = controller.signer
        if (signer == null) {
            main.execute { done(null) }
            return
        }
        background.execute {
            // A stored session is reused only when its signer address matches the current signer.
            var session = platformSession.current?.takeIf { it.signer == signer.address }
            if (renew && session != null) {
                // Only checked on renewal: true keeps the session, false drops it so a new one is
                // minted below, and null keeps it.
                when (platformSession.alive(session)) {
                    true -> Log.w(
                        TAG,
                        "renewal: the backend takes the app's session; the jar did not send it",
                    )
                    false -> {
                        Log.w(
                            TAG,
                            "renewal: the backend refused the app's session (401); minting a new one",
                        )
                        platformSession.drop(session)
                        session = null
                    }
                    // No answer: the session is neither dropped nor replaced.
                    null -> Log.w(TAG, "renewal: the backend could not be asked about the app's session")
                }
            }
            // For example, a hardware signer whose session was refused ends with null, since only
            // software signers are minted a session; a failed mint also yields null.
            if (session == null) session = signer.takeUnless { it.hardware }?.let {
                // Only non-hardware signers get here.
                runCatching { platformSession.forSigner(it) }.getOrNull()
            }
            // done always runs on main, in both the no-signer path and this one.
            main.execute { done(session) }
        }
    }

    /** Null while there is no signer; a software key when one is held, the ledger otherwise. */
    internal fun pageSigners(): PageProvider.Signers? {
        // A held signing key yields software signers; otherwise the ledger is used for the same
        // signer.
        val signer = controller.signer ?: return null
        return when (val key = controller.signingKey) {
            null -> PageProvider.Signers.ledger(signer)
            else -> PageProvider.Signers.software(key, signer)
        }
    }

    /** Session cookies go through the WebView cookie store. */
    private class WebViewCookies(private val io: Executor) : SessionHandoff.Cookies {
        /**
         * accepted == true turns a missing or false result into false.
         */
        override fun set(url: String, cookie: String, done: (Boolean) -> Unit) =
            CookieManager.getInstance().setCookie(url, cookie) { accepted -> done(accepted == true) }
        override fun flush() {
            try {
                // The flush runs on the given executor, here the vault thread.
                io.execute { CookieManager.getInstance().flush() }
            } catch (_: RejectedExecutionException) {
                // The executor is shut down: flush on the calling thread.
                CookieManager.getInstance().flush()
            }
        }
    }

    companion object {
        /**
         * Tag for the session and renewal warnings logged by this activity and SessionHandoff.
         */
        private const val TAG = "TelbevanWeb"
    }
}
