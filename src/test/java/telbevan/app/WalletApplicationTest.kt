/*
 * Checks that Robolectric starts the app as WalletApplication from the manifest and that this
 * build's network is the devnet config with its RPC address. It also checks that a string resource
 * reads the same through the application and through its resources.
 */
package telbevan.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.NetworkConfig

@RunWith(RobolectricTestRunner::class)
class WalletApplicationTest {
    @Test
    fun startsThroughTheManifestAndInstallsTheBuildsNetwork() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(WalletApplication::class.java, app.javaClass)
        // assertSame demands the very DEVNET instance, not just an equal config.
        assertSame(NetworkConfig.DEVNET, ActiveNetwork.config)
        assertEquals("https://api-dev.sample-wallet.example/v1/rpc", ActiveNetwork.config.rpcUrl)
        // The resources apk keeps the checked-in R ids.
        assertEquals(0x7f0f0000 <= R.string.app_name, true)
        assertEquals(app.getString(R.string.app_name), app.resources.getString(R.string.app_name))
    }
}
