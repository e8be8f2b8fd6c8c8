package telbevan.app.platform

/**
 * Hands the app's API session to the platform pages by putting its cookie in the WebView's jar
 * for the API, under the scope the API gives it, and takes it back on lock.
 */
class SessionHandoff(
    private val apiBase: String,
    private val cookies: Cookies,
    private val log: (String) -> Unit,
) {
    /** The WebView's cookie jar. */
    interface Cookies {
        /** [done] is told whether the jar took the cookie. */
        fun set(url: String, cookie: String, done: (Boolean) -> Unit)
        fun flush()
    }

    // The cookie and wallet last handed over, and the scope they went under.
    private var cookie: String? = null
    private var wallet: String? = null
    private var scope: String? = null

    /**
     * Puts [cookie] (`name=value`) in the jar for the API, for [scope]'s domain or host-only when
     * null. [done] says whether pages should reload: they had no session or another wallet's,
     * or the session is being renewed.
     */
    fun give(cookie: String, wallet: String, scope: String?, renew: Boolean = false, done: (reload: Boolean) -> Unit) {
        val reload = renew || wallet != this.wallet
        this.cookie = cookie
        this.wallet = wallet
        this.scope = scope
        cookies.set(apiBase, attributes(cookie, scope)) { taken ->
            if (!taken) log("the cookie jar refused the app's session")
            cookies.flush()
            done(reload)
        }
    }

    /** Expires the handed-over cookie, host-only and under [domain]; nothing when none was given. */
    fun takeBack(domain: String?) {
        val name = cookie?.substringBefore('=') ?: return
        val gone = "$name=; Max-Age=0"
        for (at in setOf(null, domain, scope)) {
            cookies.set(apiBase, attributes(gone, at)) { taken ->
                if (!taken) log("the cookie jar kept the app's session")
            }
        }
        cookie = null
        wallet = null
        scope = null
        cookies.flush()
    }

    private fun attributes(cookie: String, scope: String?): String =
        cookie + (scope?.let { "; Domain=$it" } ?: "") + "; Path=/; HttpOnly; SameSite=Lax" +
            (if (apiBase.startsWith("https:")) "; Secure" else "")

    companion object {
        /** Renewals a page may ask for before it is left signed out. */
        const val MAX_RENEWALS = 1

        /** The cookie's domain once the API's scope is known; host-only before. */
        fun scopeFor(known: Boolean, domain: String?): String? = if (known) domain else null

        /** A page signed out after it was handed a session is renewed, at most [MAX_RENEWALS] times. */
        fun shouldRenew(page: PageSession, handedOver: Boolean, renewed: Int): Boolean =
            handedOver && !page.signedIn && renewed < MAX_RENEWALS
    }
}
