/*
 * Drives MainActivity from onboarding to the web tabs against a StubServer, with Engine and
 * Features shadowing androidx.webkit so that the app's listeners and scripts are kept and every
 * feature reports as supported. unlocked() creates the wallet through the screens, then seeds the
 * server with a card, identity, attestation and group for the new address. page() polls the view
 * tree until a WebView has loaded a path, and post() plays a page by calling the listener the app
 * registered for a channel. replies collects what the app sends back, which approve() and until()
 * wait on, and verifies() checks Ed25519 signatures against the wallet's address.
 */
package telbevan.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import telbevan.app.ffi.Base58
import telbevan.app.ledger.DmkLedgerDevices
import telbevan.app.net.Json
import telbevan.app.platform.ActingScript
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubCards
import telbevan.stub.StubServer
import telbevan.stub.StubYou
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

/** The platform tabs and the wallet bridge, run from the start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformFromStartTest.Engine::class, PlatformFromStartTest.Features::class], instrumentedPackages = ["androidx.webkit"])
class PlatformFromStartTest {
    /**
     * The WebView engine's side of androidx.webkit, which Robolectric's WebView lacks: it keeps
     * the app's message listeners and document-start scripts, so a run can post as the page would.
     */
    @Implements(WebViewCompat::class)
    class Engine {
        /**
         * These maps live in a companion object, so they are shared by every test in the run;
         * entries are keyed by WebView instance, so views from a new activity never match older
         * entries.
         */
        companion object {
            /**
             * Keyed by view and channel name, so post() can find the app's handler; a second
             * registration for the same pair replaces the first.
             */
            val listeners = mutableMapOf<Pair<WebView, String>, WebViewCompat.WebMessageListener>()
            val scripts = mutableMapOf<WebView, MutableList<String>>()

            /**
             * The origin rules are not checked here: the listener is kept whatever origins it
             * names.
             */
            @JvmStatic @Implementation
            fun addWebMessageListener(view: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener) {
                listeners[view to name] = listener
            }

            @JvmStatic @Implementation
            fun addDocumentStartJavaScript(view: WebView, script: String, rules: Set<String>): ScriptHandler {
                // apply returns the list itself, so the handler below removes the script from the
                // same list the test inspects.
                val kept = scripts.getOrPut(view) { mutableListOf() }.apply { add(script) }
                return ScriptHandler { kept.remove(script) }
            }
        }
    }

    /**
     * Reporting every feature as supported keeps the app on its androidx.webkit paths, which
     * Engine is there to receive.
     */
    @Implements(WebViewFeature::class)
    class Features {
        companion object {
            @JvmStatic @Implementation
            fun isFeatureSupported(feature: String) = true
        }
    }

    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var started: ActivityController<MainActivity>
    /**
     * Reads the controller each time, so after pause() and stop() it still returns the same
     * activity.
     */
    private val activity get() = started.get()
    private lateinit var screen: TestScreen
    private lateinit var address: String
    private val origin get() = server.platformOrigin
    /**
     * Each message the app posts back to any page, in arrival order, across all pages in a test.
     */
    private val replies = mutableListOf<String>()

    @After
    fun stop() {
        TestScreen.releaseCamera()
        TestScreen.closeWindows()
        server.close()
    }

    /**
     * Formats a string resource with the given arguments, the same way the app does, so the test
     * matches its exact text.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Up to five calls to screen.awaits; the text is the failure message, so a failed wait names
     * what was missing.
     */
    private fun await(text: String) = assertTrue(text, (1..5).any { screen.awaits(text) })

    /** Creates a wallet (or takes the fake device's) through the doors; the server gives it a card with a pass and the group g1. */
    private fun unlocked(hardware: Boolean = false) {
        AndroidKeyStoreStandIn.install()
        server.install()
        // Set before the activity is built, so it holds from the app's first start.
        System.setProperty("ENABLE_FAKE", "true")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Granted up front, together with location turned on, for the hardware branch below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = TestScreen(activity)
        await(s(R.string.doors_create_button))
        screen.click(s(R.string.doors_create_button))
        screen.click(s(R.string.create_other_ways))
        // On the hardware branch each label is awaited before it is clicked, because the device
        // list and the prompts after it appear asynchronously.
        if (hardware) {
            screen.click(s(R.string.create_ledger_button))
            screen.click(s(R.string.hardware_search_button))
            for (next in listOf("Nano X FAKE", s(R.string.ledger_permission_accept_button), s(R.string.hardware_use_this_button), s(R.string.hardware_confirm_button))) {
                await(next)
                screen.click(next)
            }
        } else {
            screen.click(s(R.string.create_seed_button))
            await(s(R.string.phrase_title))
            // screen.tick() checks the box on the phrase screen before Continue; the PIN is then
            // typed twice and must match.
            screen.tick()
            screen.click(s(R.string.phrase_continue_button))
            await(s(R.string.set_up_title))
            screen.type(s(R.string.pin_label), "246810")
            screen.type(s(R.string.pin_again_label), "246810")
            screen.click(s(R.string.set_up_button))
        }
        await(s(R.string.create_ready_title))
        // The address exists only once a wallet has been made, so the server is seeded after this
        // point; `!!` fails the test if no signer is present.
        address = activity.pageSigners()!!.address
        server.cards.put(CARD, StubCards.Card(address, emptyList(), null))
        server.identities[CARD] = StubServer.Identity(CARD, address, mutableSetOf(address))
        // The second argument is an hour past now in epoch seconds; for example, a clock at
        // 1_700_000_000 s gives 1_700_003_600.
        server.cards.attest(CARD, System.currentTimeMillis() / 1000 + 3600, 0)
        server.you.groups["g1"] = StubYou.Group("g1", "Gardeners", mutableSetOf(address))
        // Leaving the ready screen is what brings up the tabs that the tests start from.
        screen.click(s(R.string.create_ready_cancel))
        await(s(R.string.tab_map))
    }

    /**
     * Collects WebViews depth-first in child order, so firstOrNull in page() prefers the earliest
     * one in the tree.
     */
    private fun webViews(view: View): List<WebView> = if (view is WebView) listOf(view)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } }.orEmpty()

    /** The page on screen once it has loaded [path]. */
    private fun page(path: String): WebView {
        // Up to 100 rounds with a 50 ms sleep each, about five seconds plus screen time, before
        // the test fails.
        repeat(100) {
            screen.shows("")
            // The match is exact on origin plus path, so a load that carries a query string or
            // fragment does not count.
            webViews(activity.window.decorView).firstOrNull { shadowOf(it).lastLoadedUrl == origin + path }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no page at $path")
    }

    /**
     * Up to 100 rounds; `||` short-circuits, so the 50 ms sleep runs only when done() is false,
     * and any() stops at the first true.
     */
    private fun until(done: () -> Boolean) = assertTrue((1..100).any { screen.shows(""); done() || false.also { Thread.sleep(50) } })

    /** [web]'s page posts [message] on [channel], as the engine hands it to the app. */
    private fun post(web: WebView, message: String, channel: String = "telbevanWalletBridge") {
        // Only text replies are recorded; binary replies are dropped.
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += message }
            override fun postMessage(message: ByteArray) {}
        }
        // getValue throws if the app never registered this channel on this view; the message is
        // delivered as main-frame content from the platform origin.
        Engine.listeners.getValue(web to channel).onPostMessage(web, WebMessageCompat(message), Uri.parse(origin), true, proxy)
        screen.shows("")
    }

    /** Yes, once the sheet has armed it; the page's answer. */
    @Suppress("UNCHECKED_CAST")
    private fun approve(label: Int): Map<String, Any?> {
        val before = replies.size
        // A fixed pause before the click, giving the sheet time to arm.
        Thread.sleep(700)
        screen.click(s(label))
        until { replies.size > before }
        // Parses the newest reply and casts its result; an error reply with no result fails the
        // test here.
        return Json.parseObject(replies.last())["result"] as Map<String, Any?>
    }

    /**
     * init(false) puts the signer in verify mode, with the wallet's base58 address decoded as the
     * Ed25519 public key.
     */
    private fun verifies(message: ByteArray, signature: ByteArray) = Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(Base58.decode(address)))
        update(message, 0, message.size)
        verifySignature(signature)
    }

    /**
     * A main-frame GET with a user gesture and no redirect, as a tap on a link would produce.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the app's decision: true means the app took over the navigation, and false means the
     * WebView loads the URL itself.
     */
    private fun go(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

    /**
     * For example, "a=1; telbevan_session=xyz" gives "xyz"; it gives null when there are no
     * cookies or no session cookie.
     */
    private fun sessionIn(cookies: String?) = cookies.orEmpty().split("; ").firstOrNull { it.startsWith("telbevan_session=") }?.substringAfter('=')

    @Test
    fun eachTabLoadsItsPageWithTheAppsSessionRenewedWhenDeadAndTakenBackOnLock() {
        unlocked()
        page("/")
        val jar = CookieManager.getInstance()
        // The tab's load has left the app's session cookie on the API base, and the server still
        // knows that session.
        assertTrue(server.sessions.containsKey(sessionIn(jar.getCookie(server.apiBase))))
        screen.click(s(R.string.tab_jury))
        page("/jury")
        screen.click(s(R.string.tab_you))
        await(s(R.string.you_edit))
        screen.click(s(R.string.you_edit))
        val you = page("/profile/edit")
        // The API forgets the session; the page says it is signed out.
        server.sessions.clear()
        post(you, """{"method":"session","params":{"signedIn":false}}""")
        // The page's report of being signed out leads to a new session and exactly one reload of
        // that page.
        until { shadowOf(you).reloadInvocations == 1 }
        val renewed = sessionIn(jar.getCookie(server.apiBase))
        assertTrue(server.sessions.containsKey(renewed))
        // Going to the background locks the wallet, and the session cookie is removed with it.
        started.pause().stop()
        await(s(R.string.unlock_title))
        assertTrue(sessionIn(jar.getCookie(server.apiBase)).isNullOrEmpty())
    }

    @Test
    fun aPageWhoseRendererDiedLoadsAgainOnReload() {
        unlocked()
        val gone = page("/")
        // didCrash is true, so this reads as a crash of the renderer process rather than the
        // system reclaiming it.
        shadowOf(gone).webViewClient.onRenderProcessGone(gone, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        await(s(R.string.web_crashed))
        screen.click(s(R.string.web_reload))
        // Identity comparison: reloading builds a new WebView instead of reusing the dead one.
        assertTrue(page("/") !== gone)
    }

    @Test
    fun pageNavigationIsRoutedToTabsNativeScreensGroupsChecksAndTheBrowser() {
        unlocked()
        val map = page("/")
        // false keeps /post/7 inside the map page; true means the app routed /jury/tasks to the
        // jury tab.
        assertFalse(go(map, "$origin/post/7"))
        assertTrue(go(map, "$origin/jury/tasks"))
        val jury = page("/jury/tasks")
        // The inbox is a native screen, and two back presses unwind through the jury tab to the
        // map.
        assertTrue(go(jury, "$origin/inbox"))
        await(s(R.string.inbox_title))
        activity.onBackPressedDispatcher.onBackPressed()
        page("/jury/tasks")
        activity.onBackPressedDispatcher.onBackPressed()
        page("/")
        // A group the wallet belongs to opens on You, acted as, and every page is told.
        assertTrue(go(map, "$origin/group/g1"))
        page("/group/g1")
        await(s(R.string.acting_as, "Gardeners"))
        // The page that asked is told of the change through evaluated script, and a document-start
        // script is also added so later loads start acted as.
        assertEquals(ActingScript.change("g1", origin), shadowOf(map).lastEvaluatedJavascript)
        assertTrue(ActingScript.documentStart("g1", origin) in Engine.scripts.getValue(map))
        assertTrue(go(map, "$origin/profile"))
        await(s(R.string.you_edit))
        // Returning to the profile clears the acted-as group, sending the change script with null.
        assertEquals(ActingScript.change(null, origin), shadowOf(map).lastEvaluatedJavascript)
        screen.click(s(R.string.you_edit))
        page("/profile/edit")
        // An address off the platform origin leaves the app as an activity intent carrying that
        // URL.
        assertTrue(go(map, "https://elsewhere.example/x"))
        assertEquals("https://elsewhere.example/x", shadowOf(activity).nextStartedActivity.dataString)
        // The verify path opens the native renewal screen in place of a page.
        assertTrue(go(map, "$origin/verify?purpose=verify&return=%2Fjury"))
        await(s(R.string.renew_intro_body))
    }

    @Test
    fun aPageConnectsSignsInSignsAMessageAndATransactionOrIsDeclinedOrRefused() {
        unlocked()
        val map = page("/")
        post(map, """{"id":1,"method":"connect","params":{"silent":false}}""")
        await(s(R.string.web_connect_title))
        assertEquals(listOf(address), approve(R.string.web_connect_allow)["accounts"])
        // Remembered for the origin: a silent connect is answered at once.
        post(map, """{"id":2,"method":"connect","params":{"silent":true}}""")
        assertTrue(replies.last(), replies.last().contains(address))
        post(map, """{"id":3,"method":"signIn","params":{"statement":"Welcome to the map"}}""")
        await(s(R.string.web_signin_title))
        val signIn = approve(R.string.web_signin_button)
        val decode = { field: Any? -> Base64.getDecoder().decode(field as String) }
        assertTrue(verifies(decode(signIn["signedMessage"]), decode(signIn["signature"])))
        // Builds signMessage requests whose message is the base64 of the text; id 4 is reused for
        // both requests below.
        val message = { text: String -> """{"id":4,"method":"signMessage","params":{"message":"${Base64.getEncoder().encodeToString(text.toByteArray())}"}}""" }
        post(map, message("hello map"))
        await("hello map")
        screen.click(s(R.string.review_cancel))
        // Cancelling the review answers the page with 4001, the code for a refusal by the user.
        assertTrue(replies.last(), replies.last().contains("4001"))
        // A message that opens with the app's own sign-in words is refused outright, and the reply
        // names APP_STATEMENT.
        post(map, message("Sign in to Telbevan, the app's own words"))
        await(s(R.string.web_refused_app_statement))
        screen.click(s(R.string.review_close))
        assertTrue(replies.last(), replies.last().contains("APP_STATEMENT"))
        val transfer = askToSignATransfer(map)
        val signed = decode(approve(R.string.web_sign_button)["signedTransaction"])
        assertTrue(verifies(transfer, signed.copyOfRange(1, 65)))
    }

    /** The page asks to sign half a SOL to another account, with the wallet as the one signer; the message it signs. */
    private fun askToSignATransfer(web: WebView): ByteArray {
        val transfer = byteArrayOf(1, 0, 1, 3) + Base58.decode(address) + ByteArray(32) { 7 } + ByteArray(32) + ByteArray(32) { 9 } +
            byteArrayOf(1, 2, 2, 0, 1, 12) + ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(500_000_000).array()
        // The transaction is a single byte 1, a 64-byte zeroed slot, then the message; the callers
        // read bytes 1 until 65 of the signed result as the signature.
        val tx = Base64.getEncoder().encodeToString(byteArrayOf(1) + ByteArray(64) + transfer)
        post(web, """{"id":5,"method":"signTransaction","params":{"transaction":"$tx"}}""")
        await(s(R.string.review_review_title))
        return transfer
    }

    @Test
    fun withAHardwareSignerTheDeviceSheetWaitsForTheDevice() {
        unlocked(hardware = true)
        val map = page("/")
        post(map, """{"id":1,"method":"connect","params":{"silent":false}}""")
        approve(R.string.web_connect_allow)
        // The kit's fake device is reached through DmkLedgerDevices; `!!` fails if
        // unlocked(hardware = true) left none.
        val device = DmkLedgerDevices.get(app).kit.fakeDevice!!
        // With blind signing off, the first attempt has to show the problem screen instead of
        // signing.
        device.blindSigningEnabled = false
        val transfer = askToSignATransfer(map)
        Thread.sleep(700)
        screen.click(s(R.string.web_sign_button))
        await(s(R.string.ledger_problem_blind_signing_off))
        device.blindSigningEnabled = true
        // Confirming again after the setting changes retries against the same device.
        screen.click(s(R.string.hardware_confirm_button))
        // Two replies: the connect answer and then the signed transaction.
        until { replies.size == 2 }
        val signed = Base64.getDecoder().decode((Json.parseObject(replies.last())["result"] as Map<*, *>)["signedTransaction"] as String)
        assertTrue(verifies(transfer, signed.copyOfRange(1, 65)))
    }

    @Test
    fun aFileInputOffersTheChoiceThenTheFilePickerOrTheCamera() {
        unlocked()
        val map = page("/")
        val chrome = shadowOf(map).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        // The camera feature is declared so that the capture branch is offered at all.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        fun chooser(accept: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // The chooser returns true and the answer comes later; cancelling answers null exactly
        // once.
        assertTrue(chrome.onShowFileChooser(map, { answers += it }, chooser("", false)))
        await(s(R.string.web_files_title))
        screen.click(s(R.string.review_cancel))
        assertEquals(null, answers.single())
        chrome.onShowFileChooser(map, { answers += it }, chooser("", false))
        await(s(R.string.web_files_choose))
        screen.click(s(R.string.web_files_choose))
        // Choosing a file starts ACTION_GET_CONTENT for a result, and the document returned is
        // handed to the page as its only answer.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val document = Uri.parse("content://documents/field-notes.pdf")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals(document, answers.last()!!.single())
        // A photo input with capture goes straight to the camera: first asked for, then allowed.
        chrome.onShowFileChooser(map, { answers += it }, chooser("image/*", true))
        await(s(R.string.web_camera_refused))
        assertEquals(null, answers.last())
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        chrome.onShowFileChooser(map, { answers += it }, chooser("image/*", true))
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        @Suppress("DEPRECATION")
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture file must exist under cacheDir/captures, named by the output Uri's last path
        // segment, before the camera's result arrives.
        File(File(activity.cacheDir, "captures"), output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // The camera returns RESULT_OK with no data, so the page's answer is the output Uri the
        // app passed to the camera.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals(output, answers.last()!!.single())
    }

    @Test
    fun credentialFocusOnAPageIsABriefAbsenceAndPageErrorsAreLogged() {
        unlocked()
        val map = page("/")
        // The page reports credential focus, so the following pause and resume count as a brief
        // absence and do not lock.
        post(map, "focus", "telbevanCredentialFocus")
        started.pause().stop()
        started.start().resume()
        assertTrue(screen.shows(s(R.string.tab_map)))
        assertFalse(screen.shows(s(R.string.unlock_title)))
        // The query string is dropped from the logged URL, and the line number is appended after a
        // colon.
        shadowOf(map).webChromeClient.onConsoleMessage(
            ConsoleMessage("boom", "$origin/app.js?v=2", 3, ConsoleMessage.MessageLevel.ERROR),
        )
        // The failed load is logged with the tab's name, the error code and description, and the
        // URL without its query.
        shadowOf(map).webViewClient.onReceivedError(map, request("$origin/jury?t=1"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host lookup"
        })
        val logged = ShadowLog.getLogsForTag("TelbevanWeb").map { it.msg }
        assertTrue(logged.toString(), "console error at $origin/app.js:3: boom" in logged)
        assertTrue(logged.toString(), "map: page failed to load (-2 host lookup): $origin/jury" in logged)
    }

    private companion object {
        /**
         * A fixed card key, 32 bytes of 5 encoded in base58, shared by every test in the class.
         */
        val CARD = Base58.encode(ByteArray(32) { 5 })
    }
}
