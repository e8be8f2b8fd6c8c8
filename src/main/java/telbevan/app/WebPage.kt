package telbevan.app

import telbevan.app.platform.AppRoutes
import telbevan.app.platform.PlatformOrigin
import telbevan.app.platform.PlatformView
import telbevan.app.platform.SessionHandoff

/**
 * Holds one [PlatformView] per [AppRoutes.Surface], together with the page's origin and its
 * optional session handoff.
 */
class WebPage(
  val views: Map<AppRoutes.Surface, PlatformView>,

  val origin: PlatformOrigin,

  /**
   * The session handoff bundle for this page, or null when there is none.
   */
  val handoff: SessionHandoff? = null,
) {
  /**
   * Throws NoSuchElementException when views has no entry for surface.
   */
  fun view(surface: AppRoutes.Surface): PlatformView = views.getValue(surface)

  val all: Collection<PlatformView> get() = views.values
}
