package telbevan.app.net

/**
 * The `Domain` the API gives its session cookie, learnt from the last session it set, so that a
 * page on the platform's host is handed the cookie under the same scope. Until a session has been
 * set, the scope is not [known]; a known null [domain] is a host-only cookie.
 */
object SessionCookieScope {
    @Volatile
    var known: Boolean = false
        private set

    @Volatile
    var domain: String? = null
        private set

    /** Records the scope of a `Set-Cookie` header value. */
    fun seen(setCookie: String) {
        domain = setCookie.split(';').drop(1).map { it.trim() }
            .firstOrNull { it.startsWith("Domain=", ignoreCase = true) }
            ?.substringAfter('=')?.trim()?.trimStart('.')?.ifEmpty { null }
        known = true
    }
}
