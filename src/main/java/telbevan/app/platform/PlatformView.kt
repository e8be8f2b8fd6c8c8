package telbevan.app.platform

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import telbevan.app.BriefAbsence
import telbevan.app.chain.Endpoints
import telbevan.app.net.Json
import telbevan.app.net.PlatformSession
import telbevan.app.net.SessionCookieScope

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * The platform WebView: one page on the configured origin, with the
 * wallet provider and the credential-focus signal injected at document
 * start.
 */
class PlatformView(
    val surface: AppRoutes.Surface,
    private val homePath: String,
    private val origin: PlatformOrigin,
    val provider: PageProvider,
    private val signers: () -> PageProvider.Signers?,
    private val walletName: String,
    private val apiBase: String,
    /** Owner routes theirs, else Stay. */
    private val router: (AppRoutes.Surface, String) -> Routing = { _, _ -> Routing.STAY },
    private val handoff: SessionHandoff? = null,
    /** The app's session; `true` is passed when renewing. */
    private val appSession: (mint: Boolean, done: (PlatformSession.Session?) -> Unit) -> Unit =
        { _, done -> done(null) },
    private val files: FilePicker? = null,
    /** null skips the credential-focus signal. */
    private val absence: BriefAbsence? = null,
) {
    enum class Routing { STAY, TAKEN, BROWSER }

    init {
        provider.onSessionReport = ::pageReported
    }

    var providerAvailable by mutableStateOf(true)
        private set
    var canGoBack by mutableStateOf(false)
        private set
    /** The acting account, carried by the document-start acting script. */
    private var acting: String? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var filePlan: FileChoice.Plan? = null
    private var clearHistoryAt: String? = null
    private var lastUrl: String? = null
    private var loaded = false
    // Set once the app's session has been handed to the page.
    private var handedOver = false
    // Renewals asked for since creation; reset on close.
    private var renewed = 0
    private var debuggable = false

    // Passkey prompts the page reports as open.
    private var passkeysOpen = 0

    /** Set when the renderer is gone; reload() clears it. */
    var crashed by mutableStateOf(false)
        private set
    var notice by mutableStateOf<Notice?>(null)
        private set
    var fileChoice by mutableStateOf<FileChoice.Plan?>(null)
        private set

    enum class Notice { CAMERA_REFUSED, NO_FILE_APP, NO_APP }

    /** Hands a changed app session to the page, reloading it when the
     *  handoff asks for that and the page has loaded. */
    fun sessionChanged(session: PlatformSession.Session) {
        val before = web ?: return
        val h = handoff ?: return
        h.give(session.cookie, session.wallet, scope()) { reload ->
            if (web !== before) return@give
            handedOver = true
            // Before the first load nothing is reloaded; create's own first load already follows
            // the handoff.
            if (reload && loaded) before.reload()
        }
    }

    private var web: WebView? = null

    val created: Boolean get() = web != null

    /**
     * Swaps the acting script; a page that has loaded is also told of the
     * change. Before creation only the state moves.
     */
    fun setActing(next: String?) {
        // Same account: neither the script nor the page changes.
        if (next == acting) return
        acting = next
        val view = web ?: return
        installActing(view)
        if (loaded) {
            // A loaded document already ran the previous start script, so it is told of the change
            // directly.
            view.evaluateJavascript(ActingScript.change(next, origin.origin), null)
        }
    }

    /** The in-app path of the last URL, null before any. */
    val currentPath: String? get() = origin.pathOf(lastUrl)

    /** Records [path] and navigates there once the first load has run. */
    fun load(path: String) {
        val url = origin.urlFor(path)
        lastUrl = url
        val view = web ?: return // create's first load carries it
        // Until the first load has run, only lastUrl moves, and that load navigates to it.
        if (!loaded) return // the first load picks up lastUrl
        view.loadUrl(url)
    }

    /** Host back gate: consumed only by an actual page-history step. */
    fun goBack() { if (web?.canGoBack() == true) web?.goBack() }

    /** True when the page has history the host back gate should step
     *  through before anything else. */
    val canGoBackNow: Boolean get() = web?.canGoBack() == true

    /** Loads [path] and clears the history once the page lands there. */
    fun goHome(path: String = homePath) {
        // The pending path is compared without its query, so goHome("/home?tab=2") clears history
        // on any landing at "/home".
        clearHistoryAt = origin.pathOf(origin.urlFor(path))?.substringBefore('?')
        load(path)
    }

    // The crashed view is already destroyed and web is null, so the next attach creates a fresh
    // view.
    fun reload() { crashed = false }
    fun dismissNotice() { notice = null }
    fun chooseFile(option: FileChoice.Option) {
        val plan = filePlan ?: return
        fileChoice = null
        openFiles(option, plan)
    }
    fun cancelFileChoice() { fileChoice = null; answerFiles(null) }

    private var fileSerial = 0

    private fun openFiles(option: FileChoice.Option, plan: FileChoice.Plan) {
        val picker = files ?: return answerFiles(null)
        // The serial is captured before the picker opens; the result is applied only if no answer
        // has been given since.
        val serial = fileSerial
        picker.open(option, plan) { result ->
            if (serial != fileSerial) return@open
            when (result) {
                is FilePicker.Result.Chosen -> answerFiles(result.uris)
                FilePicker.Result.Cancelled -> answerFiles(null)
                FilePicker.Result.NoApp -> { answerFiles(null); notice = Notice.NO_FILE_APP }
                FilePicker.Result.CameraRefused ->
                    { answerFiles(null); notice = Notice.CAMERA_REFUSED }
            }
        }
    }

    private fun answerFiles(uris: Array<Uri>?) {
        // Every answer bumps the serial, so a picker result that arrives after a cancel, a close
        // or a newer chooser is dropped instead of reaching a later callback.
        fileSerial++
        fileChoice = null
        filePlan = null
        // The callback is cleared before it is invoked, so each WebView callback is answered at
        // most once even if answering re-enters this method.
        val callback = fileCallback ?: return
        fileCallback = null
        callback.onReceiveValue(uris)
    }

    // Separate focus sources for typed credentials and passkey prompts.
    private val fieldSource = Any()
    private val passkeySource = Any()

    private fun forgetCredentialFocus() {
        // Both focus sources are released, and the passkey count restarts at zero.
        passkeysOpen = 0
        absence?.credentialFocus(fieldSource, false)
        absence?.credentialFocus(passkeySource, false)
    }

    /** Releases the WebView and resets the page state. */
    fun close() {
        // The file callback is answered before the view is destroyed so the page is not left
        // waiting.
        provider.close()
        answerFiles(null)
        forgetCredentialFocus()
        web?.run {
            (parent as? ViewGroup)?.removeView(this)
            stopLoading()
            destroy()
        }
        web = null
        // The acting script is dropped with its view; the next create registers a new one.
        actingScript = null
        loaded = false
        handedOver = false
        renewed = 0
        canGoBack = false
        clearHistoryAt = null
        notice = null
    }

    private var actingScript: ScriptHandler? = null

    /** The platform WebView for [context], or the one already made,
     *  detached from its current parent. */
    fun attach(context: Context): WebView =
        web?.apply { (parent as? ViewGroup)?.removeView(this) } ?: create(context).also { web = it }

    /** Points the page at [returnTo]; loads it now if the page has loaded. */
    fun returnTo(returnTo: String) {
        val url = origin.urlFor(returnTo)
        lastUrl = url
        if (loaded) web?.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(context: Context): WebView {
        // This flag drives both remote debugging and how much PageLog keeps.
        debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(debuggable)
        val view = WebView(context).apply webView@{
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Third-party cookies are refused for this view.
                setAcceptThirdPartyCookies(this@webView, false)
            }
            webViewClient = Client()
            webChromeClient = Chrome()
            providerAvailable = installProvider(this, context)
        }
        // The view is recorded before the session is requested, so a session callback that runs
        // synchronously still passes its identity check.
        web = view
        // Nothing navigates until the app's session has been handed over
        // or found missing; the provider scripts are already registered.
        appSession(false) { next ->
            if (web !== view) return@appSession // the view was replaced or closed
            val h = handoff
            if (next != null && h != null) {
                h.give(next.cookie, next.wallet, scope()) {
                    if (web !== view) return@give
                    handedOver = true
                    load(view)
                }
            } else {
                note("loading without the app's session (${if (h == null) "no handoff" else "the app has none for this key"})")
                load(view)
            }
        }
        return view
    }

    /** The cookie scope for a handoff; noted while the scope is not yet
     *  known. */
    private fun scope(): String? {
        // Until the cookie scope is seen, handoffs are host-only.
        if (!SessionCookieScope.known) note("session cookie scope not seen yet; handing over host-only")
        return SessionHandoff.scopeFor(SessionCookieScope.known, SessionCookieScope.domain)
    }

    /**
     * One load's report: when the page is signed out after a handoff,
     * asks the app for a renewed session and hands it over with a reload.
     */
    private fun pageReported(pageSession: PageSession) {
        val before = web ?: return
        val h = handoff ?: return
        // Renewal needs a loaded page, a completed handoff and SessionHandoff's limit on attempts,
        // so a page that stays signed out cannot loop on reloads.
        if (!loaded || !SessionHandoff.shouldRenew(pageSession, handedOver, renewed)) return
        // Counted before the asynchronous request, so reports arriving while it runs are counted
        // against the same limit.
        renewed++
        note("the page is signed out although the app handed it a session; renewing")
        appSession(true) { next ->
            if (web !== before) return@appSession // the view was replaced or closed
            if (next == null) return@appSession note("renewal: the app has no session to hand over")
            h.give(next.cookie, next.wallet, scope(), true) { _ ->
                if (web === before) before.reload()
            }
        }
    }

    private fun note(text: String, warning: Boolean = true) {
        if (warning) Log.w("TelbevanWeb", "${surface.name.lowercase()}: $text")
        else Log.i("TelbevanWeb", "${surface.name.lowercase()}: $text")
    }

    private fun load(webView: WebView) {
        // The first load runs once; later navigation goes through load(path) or returnTo.
        if (loaded) return
        loaded = true
        webView.loadUrl(lastUrl ?: origin.urlFor(homePath))
    }

    private inner class Chrome : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            val level = when (message.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> PageLog.Level.ERROR
                ConsoleMessage.MessageLevel.WARNING -> PageLog.Level.WARNING
                ConsoleMessage.MessageLevel.DEBUG -> PageLog.Level.DEBUG
                ConsoleMessage.MessageLevel.TIP -> PageLog.Level.TIP
                else -> PageLog.Level.LOG
            }
            if (PageLog.logs(level, debuggable)) {
                val redacted = PageLog.console(
                    level, message.sourceId(), message.lineNumber(), message.message(), debuggable,
                )
                when (level) {
                    PageLog.Level.ERROR -> Log.e("TelbevanWeb", redacted)
                    PageLog.Level.WARNING -> Log.w("TelbevanWeb", redacted)
                    else -> Log.i("TelbevanWeb", redacted)
                }
            }
            // Returning true suppresses WebView's own console logging, so only the redacted line
            // reaches logcat.
            return true
        }

        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // Returning false without keeping the callback lets WebView treat the chooser as not
            // shown.
            val picker = files ?: return false // nothing to open: no promise to keep
            // WebView expects every chooser callback to be answered, so a still-open earlier
            // request resolves as no files before the new one is stored.
            answerFiles(null) // a superseded picker resolves as absent
            // A request from a view that is no longer current is answered empty at once; true is
            // returned because the callback has been consumed.
            if (webView !== web) {
                callback.onReceiveValue(null)
                return true
            }
            val plan = FileChoice.plan(
                accept = params.acceptTypes?.toList() ?: emptyList(),
                multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                captureRequested = params.isCaptureEnabled,
                cameraAvailable = picker.hasCamera,
            )
            fileCallback = callback
            filePlan = plan
            // One option opens directly; several are offered to the host.
            val direct = plan.direct
            if (direct != null) openFiles(direct, plan)
            else fileChoice = plan
            return true
        }

        // Page permission and geolocation requests are always denied.
        override fun onPermissionRequest(request: PermissionRequest) = request.deny()
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback,
        ) = callback.invoke(origin, false, false)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            webView: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Subframe navigations are left to WebView.
            if (!request.isForMainFrame) return false
            val destination = request.url.toString()
            return when (origin.navigation(destination)) {
                Navigation.STAY -> {
                    // The router may take an in-origin path; otherwise it
                    // is an ordinary in-page navigation.
                    val path = origin.pathOf(destination) ?: "/"
                    when (router(surface, path)) {
                        Routing.TAKEN -> true
                        Routing.BROWSER -> { open(destination, browser = true); true }
                        Routing.STAY -> false
                    }
                }
                Navigation.BROWSER -> { open(destination, browser = true); true }
                Navigation.HAND_OFF -> { open(destination, browser = false); true }
                // Blocked destinations are consumed and go nowhere.
                Navigation.BLOCK -> true
            }
        }

        override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
            // Each new document starts with a fresh provider state and no credential focus.
            provider.newDocument()
            forgetCredentialFocus()
            // A document off the platform origin is stopped as it starts, whatever began its load.
            if (!origin.isPlatform(url)) webView.stopLoading()
        }

        override fun doUpdateVisitedHistory(
            webView: WebView,
            url: String?,
            isReload: Boolean,
        ) {
            // History is cleared only on reaching the pending path, then canGoBack is read afresh
            // below.
            clearHistoryAt?.let { pending ->
                if (origin.pathOf(url)?.substringBefore('?') == pending) {
                    clearHistoryAt = null
                    webView.clearHistory()
                }
            }
            canGoBack = webView.canGoBack()
            val path = origin.pathOf(url)
            // A route the router takes is stepped back out of wherever it
            // landed, including redirects and back/forward steps.
            if (path != null) {
                // A path the router takes is never left showing: the page steps back, or goes home
                // when there is no history.
                val routing = router(surface, path)
                if (routing == Routing.STAY) {
                    lastUrl = url
                    return
                }
                if (webView.canGoBack()) webView.goBack()
                else webView.loadUrl(origin.urlFor(homePath))
                // The browser opens only after the page has moved off the routed path.
                if (routing == Routing.BROWSER && url != null) {
                    open(url, browser = true)
                }
            }
        }

        override fun onReceivedError(
            webView: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) = note(
            PageLog.loadFailed(
                request.isForMainFrame, error.errorCode, error.description?.toString(), request.url.toString(),
            ),
        )

        // Only main-frame, platform and API failures are logged.
        override fun onReceivedHttpError(
            webView: WebView,
            request: WebResourceRequest,
            response: WebResourceResponse,
        ) {
            val url = request.url.toString()
            // Third-party subresource failures are skipped; main-frame, platform and API ones are
            // logged.
            if (!request.isForMainFrame && !origin.isPlatform(url) && !isApi(url)) return
            note(PageLog.httpError(request.isForMainFrame, response.statusCode, url))
        }

        override fun onRenderProcessGone(
            webView: WebView?,
            detail: RenderProcessGoneDetail?,
        ): Boolean {
            Log.e("TelbevanWeb", "renderer gone (crashed: ${detail?.didCrash()})")
            webView?.let { view ->
                if (web === view) {
                    provider.close()
                    answerFiles(null)
                    forgetCredentialFocus()
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.destroy()
                    web = null
                    // The view that reload() brings starts over, as after close().
                    actingScript = null
                    loaded = false
                    handedOver = false
                    renewed = 0
                    crashed = true
                }
            }
            // Returning true tells WebView the app handled the loss; returning false would end the
            // app process.
            return true // the app survives with an error state to show
        }
    }

    /**
     * Installs the wallet bridge and the credential-focus listener for the
     * platform origin and registers the document-start scripts; false when
     * the engine lacks the needed features.
     */
    @SuppressLint("RequiresFeature")
    private fun installProvider(view: WebView, context: Context): Boolean {
        // Both features are required; without them providerAvailable is false and the page loads
        // with no wallet bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false

        val rules = setOf(origin.origin)
        WebViewCompat.addWebMessageListener(
            view, BRIDGE, rules,
        ) { sourceView, message, sourceOrigin, mainFrame, reply ->
            if (!mainFrame) return@addWebMessageListener
            if (origin.isPlatform(sourceOrigin.toString()) && origin.isPlatform(sourceView.url)) {
                message.data?.let { provider.handle(it, signers(), reply::postMessage) }
            }
        }

        // Credential focus has its own channel, answered only for the
        // current view.
        WebViewCompat.addWebMessageListener(
            view, "telbevanCredentialFocus", rules,
        ) { sourceView, message, sourceOrigin, mainFrame, _ ->
            if (!mainFrame || web !== view) return@addWebMessageListener
            if (!origin.isPlatform(sourceOrigin.toString()) || !origin.isPlatform(sourceView.url)) return@addWebMessageListener
            val absence = absence ?: return@addWebMessageListener
            when (CredentialFocusScript.parse(message.data)) {
                CredentialFocusScript.Signal.FOCUS -> absence.credentialFocus(fieldSource, true)
                CredentialFocusScript.Signal.BLUR -> absence.credentialFocus(fieldSource, false)
                CredentialFocusScript.Signal.PASSKEY -> {
                    // Prompts are counted, so two opens and one close still leave focus on.
                    passkeysOpen++
                    absence.credentialFocus(passkeySource, passkeysOpen > 0)
                }
                CredentialFocusScript.Signal.PASSKEY_DONE -> {
                    // Floored at zero, so an unmatched close cannot hide a later open.
                    passkeysOpen = (passkeysOpen - 1).coerceAtLeast(0)
                    absence.credentialFocus(passkeySource, passkeysOpen > 0)
                }
                null -> Unit
            }
        }
        WebViewCompat.addDocumentStartJavaScript(view, CredentialFocusScript.SOURCE, rules)

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(view, script(context), rules)
            installActing(view)
        }
        return true
    }

    /** Replaces the acting document-start script with one for the
     *  current acting account. */
    private fun installActing(view: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // The earlier script is removed so each document gets only the latest acting account.
        actingScript?.remove()
        actingScript = WebViewCompat.addDocumentStartJavaScript(
            view, ActingScript.documentStart(acting, origin.origin), setOf(origin.origin),
        )
    }

    private fun script(context: Context): String {
        // The provider asset is read anew on each create.
        val source = context.assets.open(SCRIPT).use { it.readBytes().toString(Charsets.UTF_8) }
        val config = Json.encode(mapOf(
            "origin" to origin.origin,
            "bridge" to BRIDGE,
            "name" to walletName,
            "icon" to ICON,
            "chain" to "solana:${Endpoints.CLUSTER}",
            "api" to apiBase,
        ))
        // A script without the placeholder fails here, at creation.
        check(source.contains(PLACEHOLDER)) {
            "the provider script has no $PLACEHOLDER"
        }
        return source.replace(PLACEHOLDER, config)
    }

    /** Opens [url] outside the app, trying a browser first when [browser]
     *  is set; shows NO_APP when nothing can handle it. */
    private fun open(url: String, browser: Boolean) {
        val context = web?.context ?: return
        val uri = Uri.parse(url)
        // BROWSABLE limits handlers to activities that accept links opened from a browser.
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        if (browser) {
            val targeted = Intent(intent).apply {
                // The selector aims the intent at a browser app; without one, the plain intent
                // below goes to any handler.
                selector = Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER,
                )
            }
            try {
                context.startActivity(targeted)
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No handler at all: the host shows NO_APP.
            notice = Notice.NO_APP
        }
    }

    private fun isApi(url: String?): Boolean {
        // An unparseable or hostless URL is never the API; hosts are compared case-insensitively.
        val host = runCatching { URI(url ?: return false).host }.getOrNull() ?: return false
        val api = runCatching { URI(apiBase).host }.getOrNull() ?: return false
        return host.equals(api, ignoreCase = true)
    }

    private companion object {
        const val BRIDGE = "telbevanWalletBridge"
        const val SCRIPT = "platform_provider.js"
        const val PLACEHOLDER = "__TELBEVAN_CONFIG__"

        val ICON =
            "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(
                """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 96 96"><rect width="96" height="96" rx="20" fill="#1f3b2d"/><path d="M24 28h48v10H53v36H43V38H24z" fill="#f2efe6"/></svg>""".toByteArray(StandardCharsets.UTF_8),
            )
    }
}
