package telbevan.app.platform

import telbevan.app.net.ActiveNetwork
import java.net.URI

/**
 * The platform's web origin (`scheme://host[:port]`): which URLs belong to it, the in-app path of
 * one, and where a navigation may go.
 */
class PlatformOrigin(origin: String = ActiveNetwork.config.platformOrigin) {
    private val base = URI(origin)
    private val scheme = base.scheme.lowercase()
    private val port = portOf(base)

    val host: String = base.host.lowercase()

    /** The origin as `scheme://host`, with the port only when it is not the scheme's default. */
    val origin: String = "$scheme://$host" + (if (port == defaultPort(scheme)) "" else ":$port")

    fun urlFor(path: String): String = origin + (if (path.startsWith("/")) path else "/$path")

    /** The path of [url] with its query, or null when [url] is not on the origin. */
    fun pathOf(url: String?): String? {
        val uri = parse(url)?.takeIf(::isOurs) ?: return null
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        return uri.rawQuery?.let { "$path?$it" } ?: path
    }

    fun isPlatform(url: String?): Boolean = parse(url)?.let(::isOurs) == true

    fun navigation(url: String): Navigation {
        if (isPlatform(url)) return Navigation.STAY
        val uri = parse(url) ?: return Navigation.BLOCK
        return when (uri.scheme?.lowercase()) {
            "https", "http" -> if (uri.host.isNullOrEmpty()) Navigation.BLOCK else Navigation.BROWSER
            "mailto", "tel", "sms", "geo" -> Navigation.HAND_OFF
            // javascript:, data:, file:, content:, intent: and the rest stay closed.
            else -> Navigation.BLOCK
        }
    }

    /**
     * [path] when it is a plain path on the origin (as a notification or a page hands it over),
     * else null: a scheme, a `//host`, a backslash or a control character would let it leave.
     */
    fun safePath(path: String): String? {
        if (!path.startsWith("/") || path.startsWith("//")) return null
        if (path.any { it == '\\' || it.isISOControl() || it.isWhitespace() }) return null
        return path.takeIf { pathOf(urlFor(it)) == it.substringBefore('#') }
    }

    private fun isOurs(uri: URI): Boolean =
        uri.scheme?.lowercase() == scheme && uri.host?.lowercase() == host && portOf(uri) == port

    private fun parse(url: String?): URI? = url?.let { runCatching { URI(it) }.getOrNull() }

    private companion object {
        fun defaultPort(scheme: String?): Int = if (scheme?.lowercase() == "http") 80 else 443

        fun portOf(uri: URI): Int = if (uri.port != -1) uri.port else defaultPort(uri.scheme)
    }
}
