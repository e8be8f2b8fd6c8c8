/*
 * Drives PlatformView inside a Robolectric activity, with each collaborator replaced by a
 * recorder. Cookies land in a list, the session callback logs whether it was asked to renew,
 * routing reads a mutable field, and the file picker replays a preset result. After attach builds
 * the WebView, the tests reach its WebViewClient and WebChromeClient through Robolectric shadows.
 * They also feed page messages through the PageProvider, to check session handoff, acting notices,
 * navigation routing and file choosing.
 */
package telbevan.app.platform

import android.app.Activity
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import telbevan.app.net.PlatformSession

@RunWith(RobolectricTestRunner::class)
class PlatformViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val origin = PlatformOrigin("https://platform.example")
    /**
     * Both executors run their task at once, so a page message is fully handled before handle
     * returns.
     */
    private val provider = PageProvider(origin, ConnectGrantStore(activity.filesDir), { it.run() }, { it.run() })
    private val jar = mutableListOf<String>()
    /**
     * Every cookie is recorded and accepted. The trailing empty lambda discards whatever the
     * handoff would log.
     */
    private val handoff = SessionHandoff("https://api.example/v1", object : SessionHandoff.Cookies {
        override fun set(url: String, cookie: String, done: (Boolean) -> Unit) { jar += cookie; done(true) }
        override fun flush() {}
    }) {}
    private val sessions = mutableListOf<Boolean>()
    /**
     * Read by the router lambda on each navigation, so a test can switch routing partway through.
     */
    private var routing = PlatformView.Routing.STAY
    private val opened = mutableListOf<FileChoice.Option>()
    /**
     * What the picker hands back the next time it is opened; it starts as a cancellation.
     */
    private var picked: FilePicker.Result = FilePicker.Result.Cancelled
    private val picker = object : FilePicker {
        override val hasCamera = true
        override fun open(option: FileChoice.Option, plan: FileChoice.Plan, done: (FilePicker.Result) -> Unit) {
            opened += option
            done(picked)
        }
    }

    /**
     * The session lambda numbers each cookie by how many calls have been made so far. The first
     * load gets "sid=1" and a later renewal "sid=2", both for wallet "W1".
     */
    private val view = PlatformView(
        AppRoutes.Surface.JURY, "/jury", origin, provider, { null }, "Telbevan", "https://api.example/v1",
        { _, _ -> routing }, handoff,
        { renew, done -> sessions += renew; done(PlatformSession.Session("sid=${sessions.size}", "W1", "W1")) },
        picker,
    )

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun chooser(accept: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    @Test
    fun thePageLoadsWithTheAppsSessionAndRenewsItOnceWhenItReportsItDead() {
        // Attaching asks once for a session without renewal, sets its cookie, and loads the
        // surface path under the origin.
        val web = view.attach(activity)
        assertEquals(listOf(false), sessions)
        assertTrue(jar.single().startsWith("sid=1;"))
        assertEquals("https://platform.example/jury", shadowOf(web).lastLoadedUrl)
        val dead = """{"method":"session","params":{"signedIn":false}}"""
        // A page report of being signed out triggers one renewal. The identical second report is
        // ignored, since only one renewal follows a handoff.
        provider.handle(dead, null) {}
        assertEquals(listOf(false, true), sessions)
        assertTrue(jar.last().startsWith("sid=2;"))
        provider.handle(dead, null) {}
        assertEquals(listOf(false, true), sessions)
        // Taking back with no domain still expires the cookie, shown by the empty value and
        // Max-Age=0.
        handoff.takeBack(null)
        assertTrue(jar.last().startsWith("sid=; Max-Age=0"))
    }

    @Test
    fun aLoadedPageIsToldWhoItActsAs() {
        val web = view.attach(activity)
        view.setActing("G1")
        assertEquals(ActingScript.change("G1", "https://platform.example"), shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun navigationsAreRoutedKeptOrSentOut() {
        val web = view.attach(activity)
        val client = shadowOf(web).webViewClient
        // A same-origin link is left to the WebView (false), but once routing says TAKEN even the
        // origin root is intercepted.
        assertEquals(false, client.shouldOverrideUrlLoading(web, request("https://platform.example/jury/tasks")))
        routing = PlatformView.Routing.TAKEN
        assertEquals(true, client.shouldOverrideUrlLoading(web, request("https://platform.example/")))
        // A javascript: URL is swallowed without starting anything. A foreign https URL goes out
        // as an intent whose data is that URL.
        assertEquals(true, client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(true, client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")))
        assertEquals("https://elsewhere.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aFileInputOpensThePickerOrOffersTheChoice() {
        val web = view.attach(activity)
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        val uri = Uri.parse("content://telbevan.app.captures/captures/a.jpg")
        picked = FilePicker.Result.Chosen(arrayOf(uri))
        // An image input with capture goes straight to the picker with PHOTO, and the chosen URI
        // is passed back to the page.
        assertTrue(chrome.onShowFileChooser(web, { answers += it }, chooser("image/*", capture = true)))
        assertEquals(listOf(FileChoice.Option.PHOTO), opened)
        assertEquals(uri, answers.single()!!.single())
        // An input that accepts anything and has no capture instead exposes a choice of photo,
        // video or files. Cancelling that choice answers the page with null and clears it.
        chrome.onShowFileChooser(web, { answers += it }, chooser("", capture = false))
        assertEquals(listOf(FileChoice.Option.PHOTO, FileChoice.Option.VIDEO, FileChoice.Option.FILES), view.fileChoice?.options)
        view.cancelFileChoice()
        assertNull(answers.last())
        assertNull(view.fileChoice)
    }
}
