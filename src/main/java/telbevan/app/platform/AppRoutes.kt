package telbevan.app.platform

import java.net.URLDecoder

/**
 * Which tab, native screen or check a platform path belongs to, and what the app does when a page
 * ([decide]) or something outside the pages ([forOutside]) goes there.
 */
object AppRoutes {
    /** The three tabs that each hold a platform page. */
    enum class Surface { MAP, JURY, YOU }

    /** What a platform path is to the app. */
    sealed interface Route {
        /** The person's own profile: the native You. */
        data object You : Route

        /** Notifications: the native inbox. */
        data object Inbox : Route

        /** A check the app runs itself. */
        data class Check(val handoff: VerifyHandoff) : Route

        /** A group's pages. */
        data class Group(val address: String, val path: String) : Route

        /** A You page done as oneself: editing one's profile, starting a group. */
        data class OwnPage(val path: String) : Route

        /** Any other page, on the tab that shows it; a null [surface] stays wherever it is. */
        data class Page(val surface: Surface?, val path: String) : Route
    }

    /** Who the pages act as after a decision. */
    sealed interface Acting {
        data object Self : Acting
        data class AsGroup(val address: String) : Acting
    }

    /** Where the app goes. */
    sealed interface Where {
        /** The page that asked navigates in place. */
        data object Stay : Where

        /** [surface]'s page loads [path] and its tab shows. */
        data class Open(val surface: Surface, val path: String) : Where

        /** A native screen or check. */
        data class Native(val route: Route) : Where
    }

    /** [acting] null leaves the acting account as it is. */
    data class Decision(val acting: Acting?, val where: Where)

    /** What [path] (an origin path with its query) is; [ownUsername] marks one's own profile. */
    fun route(path: String, origin: PlatformOrigin, ownUsername: String?): Route {
        val page = path.substringBefore('#').substringBefore('?')
        val parts = page.split('/').filter { it.isNotEmpty() }
        val query = path.substringBefore('#').substringAfter('?', "")
        return when (parts.firstOrNull()) {
            null -> Route.Page(if (query.isEmpty()) null else Surface.MAP, path)
            "jury" -> Route.Page(Surface.JURY, path)
            "inbox" -> Route.Inbox
            "verify" -> Route.Check(
                VerifyHandoff(
                    when (param(query, "purpose")) {
                        "enroll" -> CheckPurpose.ENROLL
                        "recover" -> CheckPurpose.RECOVER
                        else -> CheckPurpose.VERIFY
                    },
                    param(query, "return")?.let(origin::safePath),
                ),
            )
            "group" -> when (val address = parts.getOrNull(1)) {
                null -> Route.Page(Surface.MAP, path)
                "new" -> Route.OwnPage(path)
                else -> Route.Group(address, path)
            }
            "profile" -> if (parts.size == 1) Route.You else Route.OwnPage(path)
            "user" ->
                if (parts.size == 2 && parts[1].equals(ownUsername, ignoreCase = true)) Route.You
                else Route.Page(Surface.MAP, path)
            else -> Route.Page(Surface.MAP, path)
        }
    }

    /**
     * A page on [surface] navigating to [route]: its own tab's pages stay in place, a group
     * one is a member of is acted as on the You tab, native screens and checks leave the page.
     */
    fun decide(surface: Surface, route: Route, memberOf: (String) -> Boolean): Decision = when (route) {
        is Route.Page ->
            if (route.surface == null || route.surface == surface) stay()
            else Decision(null, Where.Open(route.surface, route.path))
        is Route.Group ->
            if (!memberOf(route.address)) stay()
            else Decision(
                Acting.AsGroup(route.address),
                if (surface == Surface.YOU) Where.Stay else Where.Open(Surface.YOU, route.path),
            )
        // On the You page itself these stay as they are, acting and all: a routed path would be
        // stepped back out of as soon as the page landed on it.
        is Route.OwnPage ->
            if (surface == Surface.YOU) stay()
            else Decision(Acting.Self, Where.Open(Surface.YOU, route.path))
        Route.You -> Decision(Acting.Self, Where.Native(route))
        Route.Inbox, is Route.Check -> Decision(null, Where.Native(route))
    }

    /** A path opened from outside the pages (a notification, the native screens): never stays. */
    fun forOutside(route: Route, memberOf: (String) -> Boolean): Decision = when (route) {
        is Route.Page -> Decision(null, Where.Open(route.surface ?: Surface.MAP, route.path))
        is Route.Group ->
            if (memberOf(route.address)) Decision(Acting.AsGroup(route.address), Where.Open(Surface.YOU, route.path))
            else Decision(null, Where.Open(Surface.MAP, route.path))
        else -> decide(Surface.MAP, route, memberOf)
    }

    private fun stay() = Decision(null, Where.Stay)

    private fun param(query: String, name: String): String? =
        query.split('&').firstOrNull { it.substringBefore('=') == name }
            ?.substringAfter('=', "")
            ?.let { runCatching { URLDecoder.decode(it, Charsets.UTF_8) }.getOrNull() }
}
