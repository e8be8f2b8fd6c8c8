package telbevan.app

import telbevan.app.platform.AppRoutes
import telbevan.app.verify.VerifyController.State as VMState

/**
 * What the app does when the device Back arrives.
 */
object BackRouting {

    /** Where [shell] should send the shell. */
    sealed interface Step {
        /** The page has history of its own to go back to. */
        data object PageBack : Step

        /** The You tab's web page gives way to the native root. */
        data object NativeYou : Step

        /** Closes the native gear panel over You. */
        data object CloseGear : Step

        /** Closes the notifications overlay. */
        data object CloseInbox : Step

        data object PageHome : Step
        data object ShowMap : Step
        data object Leave : Step
    }

    /**
     * The web page behind a tab: whether it can go back, and its path if known.
     */
    data class Page(val canGoBack: Boolean, val path: String?)

    /**
     * What to do with Back, given the tab on screen and that tab's page.
     */
    fun shell(
        tab: AppShell.Tab,
        inbox: Boolean,
        gear: Boolean,
        youWeb: Boolean,
        actingGroup: String?,
        page: Page?,
    ): Step {
        // Overlays belong to the shell, so they are closed before the page behind is asked.
        if (inbox) return Step.CloseInbox

        // The gear panel only sits over You.
        if (gear && tab == AppShell.Tab.YOU) return Step.CloseGear

        return when (tab) {
            // The map is where the app starts, so Back at its home leaves.
            AppShell.Tab.MAP -> web(AppRoutes.Surface.MAP, page, null) ?: Step.Leave
            AppShell.Tab.JURY -> web(AppRoutes.Surface.JURY, page, null) ?: Step.ShowMap

            // A community you act in routes Back through its own pages first.
            AppShell.Tab.YOU -> when {
                actingGroup != null -> web(AppRoutes.Surface.YOU, page, actingGroup) ?: Step.ShowMap
                youWeb -> when {
                    page != null && page.canGoBack -> Step.PageBack
                    else -> Step.NativeYou
                }
                else -> Step.ShowMap
            }
        }
    }

    /**
     * Back within a web surface: its own history first, then its home page. Null when it is
     * already home, or there is no page.
     */
    private fun web(
        surface: AppRoutes.Surface,
        page: Page?,
        group: String?,
    ): Step? {
        if (page == null) return null
        if (page.canGoBack) return Step.PageBack
        if (!isHome(surface, page.path, group)) return Step.PageHome
        return null
    }

    /** Whether [path] is the page [surface]'s tab opens. No path yet counts as home. */
    fun isHome(
        surface: AppRoutes.Surface,
        path: String?,
        group: String? = null,
    ): Boolean {
        if (path == null) return true
        val page = path.substringBefore('#').substringBefore('?').trimEnd('/').ifEmpty { "/" }
        return when (surface) {
            // Home is the bare view; a focused marker is not home.
            AppRoutes.Surface.MAP -> page == "/" && !isFocus(path)
            AppRoutes.Surface.JURY -> page == "/jury" || page == "/jury/tasks"
            // With a group, home is the group's page, compared case-insensitively.
            AppRoutes.Surface.YOU -> {
                if (group != null) {
                    page.lowercase() == homeOf(group).lowercase()
                } else {
                    true
                }
            }
        }
    }

    /** Whether the query asks for the focused map view. */
    private fun isFocus(path: String): Boolean =
        path.substringBefore('#').substringAfter('?', "").split('&').any {
            it.substringBefore('=') == FOCUS_KEY && it.substringAfter('=', "") == FOCUS_VALUE
        }

    private const val FOCUS_KEY = "view"
    private const val FOCUS_VALUE = "focus"

    /** The path of a group's home page. */
    fun homeOf(group: String): String = "/group/$group"

    /**
     * What Back does during verification, decided by its state.
     */
    fun check(state: VMState): Check =
        when (state) {
            VMState.Idle, VMState.Checking, VMState.Binding,
            is VMState.ClaimUsername,
            -> Check.STAY

            VMState.Capturing, is VMState.OneMore,
            is VMState.ChoosePassword,
            -> Check.ASK_STOP

            is VMState.Passed -> Check.DONE

            // Back is ignored while the donation is working.
            is VMState.Donate -> if (state.working) Check.STAY else Check.SKIP_DONATION

            is VMState.HandoffDone -> Check.LEAVE_HANDOFF

            else -> Check.CANCEL
        }

    enum class Check {
        /** Back is ignored. */
        STAY,

        /** Back cancels the flow. */
        CANCEL,

        /** Ask before stopping. */
        ASK_STOP,

        /** The check is finished. */
        DONE,

        /** Back skips the donation. */
        SKIP_DONATION,

        /** Back leaves the handoff. */
        LEAVE_HANDOFF,

    }
}
