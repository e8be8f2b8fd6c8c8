/*
 * Checks which Step BackRouting.shell picks for the back key from the tab, the open overlays and
 * the page. Overlays close first, then the page is asked to go back, then the tab chooses between
 * going home, leaving, showing the map and returning to the native You screen.
 */
package telbevan.app

import org.junit.Assert.assertEquals
import org.junit.Test
import telbevan.app.AppShell.Tab
import telbevan.app.BackRouting.Page
import telbevan.app.BackRouting.Step

class BackRoutingTest {
    /**
     * Maps named flags onto shell's parameters, in shell's order, with everything closed by
     * default.
     */
    private fun back(tab: Tab, page: Page?, inbox: Boolean = false, gear: Boolean = false, youWeb: Boolean = false, group: String? = null) =
        BackRouting.shell(tab, inbox, gear, youWeb, group, page)

    @Test
    fun overlaysCloseBeforeThePageIsAsked() {
        assertEquals(Step.CloseInbox, back(Tab.MAP, Page(true, "/post/1"), inbox = true, gear = true))
        assertEquals(Step.CloseGear, back(Tab.YOU, null, gear = true))
        assertEquals(Step.PageBack, back(Tab.MAP, Page(true, "/post/1"), gear = true))
    }

    @Test
    fun aTabsPageStepsBackThenGoesHomeThenLeavesOrShowsTheMap() {
        assertEquals(Step.PageBack, back(Tab.JURY, Page(true, "/jury")))
        // On the map tab one query goes home and another leaves, so the query counts as well as
        // the path.
        assertEquals(Step.PageHome, back(Tab.MAP, Page(false, "/?view=focus")))
        assertEquals(Step.Leave, back(Tab.MAP, Page(false, "/?hill=2")))
        assertEquals(Step.PageHome, back(Tab.JURY, Page(false, "/jury/tasks/3")))
        assertEquals(Step.ShowMap, back(Tab.JURY, Page(false, "/jury/tasks/")))
    }

    @Test
    fun youGoesBackToItsGroupsHomeOrToTheNativeScreen() {
        assertEquals(Step.PageHome, back(Tab.YOU, Page(false, "/group/G2"), group = "G1"))
        // A group page counts as the group's own despite different case and a query, and then
        // shows the map.
        assertEquals(Step.ShowMap, back(Tab.YOU, Page(false, "/group/g1?tab=x"), group = "G1"))
        assertEquals(Step.NativeYou, back(Tab.YOU, Page(false, "/profile/edit"), youWeb = true))
        assertEquals(Step.PageBack, back(Tab.YOU, Page(true, "/profile/edit"), youWeb = true))
        assertEquals(Step.ShowMap, back(Tab.YOU, null))
    }
}
