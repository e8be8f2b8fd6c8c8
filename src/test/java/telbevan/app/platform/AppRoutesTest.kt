/*
 * Checks AppRoutes in two steps. route turns a path on the platform origin into a Route, given the
 * signed-in user's name. decide, or forOutside for paths arriving from outside the app, turns that
 * Route into a Decision. The Decision says who acts (self, a group, or nobody in particular) and
 * where the route shows (stay on the tab, open a tab, or a native screen). Group membership comes
 * from the passed predicate.
 */
package telbevan.app.platform

import org.junit.Assert.assertEquals
import org.junit.Test
import telbevan.app.platform.AppRoutes.Acting
import telbevan.app.platform.AppRoutes.Decision
import telbevan.app.platform.AppRoutes.Route
import telbevan.app.platform.AppRoutes.Surface
import telbevan.app.platform.AppRoutes.Where

class AppRoutesTest {
    private val origin = PlatformOrigin("https://platform.example")
    /**
     * Only "G1" counts as a group the user belongs to; G2 shows what non-members get.
     */
    private val member = { address: String -> address == "G1" }

    /**
     * "ana" is the signed-in user's name, which decides when a /user path is the user's own.
     */
    private fun route(path: String) = AppRoutes.route(path, origin, "ana")

    @Test
    fun pathsNameTheirTabNativeScreenOrCheck() {
        // The root has no surface of its own.
        assertEquals(Route.Page(null, "/"), route("/"))
        assertEquals(Route.Page(Surface.MAP, "/?view=focus"), route("/?view=focus"))
        assertEquals(Route.Page(Surface.JURY, "/jury/tasks/3"), route("/jury/tasks/3"))
        assertEquals(Route.Page(Surface.MAP, "/post/1?hill=2"), route("/post/1?hill=2"))
        assertEquals(Route.Group("G1", "/group/G1/members"), route("/group/G1/members"))
        assertEquals(Route.OwnPage("/group/new"), route("/group/new"))
        assertEquals(Route.OwnPage("/profile/edit"), route("/profile/edit"))
        // "Ana" matches "ana" despite the capital, so this is the user's own native screen.
        assertEquals(Route.You, route("/user/Ana"))
        // Another user's page belongs to the MAP tab.
        assertEquals(Route.Page(Surface.MAP, "/user/bo"), route("/user/bo"))
        assertEquals(Route.Inbox, route("/inbox"))
        // The return value is URL-decoded to /jury, and the purpose is read from the query.
        assertEquals(Route.Check(VerifyHandoff(CheckPurpose.ENROLL, "/jury")), route("/verify?purpose=enroll&return=%2Fjury"))
        // A return path that would leave the origin is dropped.
        assertEquals(Route.Check(VerifyHandoff(CheckPurpose.VERIFY, null)), route("/verify?return=%2F%2Fevil.example"))
    }

    @Test
    fun aPageStaysOnItsOwnTabAndOpensAnother() {
        // A page belonging to the current tab stays where it is.
        assertEquals(Decision(null, Where.Stay), AppRoutes.decide(Surface.JURY, route("/jury/tasks"), member))
        // A page without a surface stays on whichever tab shows it.
        assertEquals(Decision(null, Where.Stay), AppRoutes.decide(Surface.YOU, route("/"), member))
        assertEquals(
            Decision(null, Where.Open(Surface.JURY, "/jury/tasks")),
            AppRoutes.decide(Surface.MAP, route("/jury/tasks"), member),
        )
    }

    @Test
    fun groupsAreActedAsOnlyByMembers() {
        assertEquals(
            Decision(Acting.AsGroup("G1"), Where.Open(Surface.YOU, "/group/G1")),
            AppRoutes.decide(Surface.MAP, route("/group/G1"), member),
        )
        assertEquals(Decision(Acting.AsGroup("G1"), Where.Stay), AppRoutes.decide(Surface.YOU, route("/group/G1"), member))
        // A non-member's group page sets no acting and stays on the current tab.
        assertEquals(Decision(null, Where.Stay), AppRoutes.decide(Surface.MAP, route("/group/G2"), member))
        // Creating a group acts as self and moves to the YOU tab.
        assertEquals(
            Decision(Acting.Self, Where.Open(Surface.YOU, "/group/new")),
            AppRoutes.decide(Surface.JURY, route("/group/new"), member),
        )
        // Editing the profile from YOU stays with no acting; from outside, the same path acts as
        // self.
        assertEquals(Decision(null, Where.Stay), AppRoutes.decide(Surface.YOU, route("/profile/edit"), member))
    }

    @Test
    fun nativeScreensAndChecksLeaveThePage() {
        // The user's own screen acts as self; the inbox sets no acting.
        assertEquals(Decision(Acting.Self, Where.Native(Route.You)), AppRoutes.decide(Surface.MAP, Route.You, member))
        assertEquals(Decision(null, Where.Native(Route.Inbox)), AppRoutes.decide(Surface.YOU, Route.Inbox, member))
    }

    @Test
    fun outsidePathsAlwaysOpenATab() {
        // From outside, a path with no surface opens on MAP.
        assertEquals(Decision(null, Where.Open(Surface.MAP, "/")), AppRoutes.forOutside(route("/"), member))
        assertEquals(Decision(null, Where.Open(Surface.JURY, "/jury")), AppRoutes.forOutside(route("/jury"), member))
        assertEquals(
            Decision(Acting.AsGroup("G1"), Where.Open(Surface.YOU, "/group/G1")),
            AppRoutes.forOutside(route("/group/G1"), member),
        )
        // From outside, a non-member's group page opens on MAP as an ordinary page.
        assertEquals(Decision(null, Where.Open(Surface.MAP, "/group/G2")), AppRoutes.forOutside(route("/group/G2"), member))
        assertEquals(
            Decision(Acting.Self, Where.Open(Surface.YOU, "/profile/edit")),
            AppRoutes.forOutside(route("/profile/edit"), member),
        )
    }
}
