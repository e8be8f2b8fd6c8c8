/*
 * Builds MainActivity under Robolectric after installing AndroidKeyStoreStandIn and a running
 * StubServer, then waits until the first screen shows the doors title read from the app's own
 * string resources.
 */
package telbevan.app

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server and
     * stop() closes it.
     */
    private val server = StubServer().start()

    @After
    fun stop() {
        TestScreen.closeWindows()
        server.close()
    }

    @Test
    fun startsOnTheDoorsWithTheirRealText() {
        AndroidKeyStoreStandIn.install()
        server.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = TestScreen(activity)
        val app = RuntimeEnvironment.getApplication()
        // The vault is read on its own thread before the first screen is chosen.
        assertTrue(screen.awaits(app.getString(R.string.doors_title)))
    }
}
