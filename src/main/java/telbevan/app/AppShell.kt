package telbevan.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.platform.AppRoutes

/**
 * The app's shell state: which tab is showing and which in-app overlays are open.
 */
class AppShell {
    enum class Tab { MAP, JURY, YOU }

    var tab by mutableStateOf(Tab.MAP)

    /** True when notifications occupy the screen rather than a tab. */
    var inbox by mutableStateOf(false)

    /** The native gear panel over the You tab. */
    var gear by mutableStateOf(false)

    /** True while the You tab shows its web surface rather than the native root. */
    var youWeb by mutableStateOf(false)

    /** A path waiting to be opened, or null when there is none. */
    var pendingPath: String? by mutableStateOf(null)

    /** Opens a path; by default it is only recorded as [pendingPath]. */
    var openPath: (String) -> Unit = { pendingPath = it }

    fun show(surface: AppRoutes.Surface) {
        inbox = false
        gear = false
        tab = when (surface) {
            AppRoutes.Surface.MAP -> Tab.MAP
            AppRoutes.Surface.JURY -> Tab.JURY
            AppRoutes.Surface.YOU -> Tab.YOU
        }
    }

    /**
     * Shows the You tab with every overlay closed.
     */
    fun showYou() {
        inbox = false
        gear = false
        // A fresh You tab starts on the native root rather than the web surface.
        youWeb = false
        tab = Tab.YOU
    }

    companion object {
        /**
         * The tab to land on the moment a locked vault unlocks.
         *
         * A pending rotation lands on You; otherwise the tab already showing is kept.
         */
        fun tabOnUnlock(current: Tab, rotationPending: Boolean): Tab =
            if (rotationPending) Tab.YOU else current
    }
}
