/*
 * Runs the Ledger path against the fake device under Robolectric. DmkLedgerDevices.get builds the
 * devices for the application, and scan and open give a SolanaApp. Both HardwareDoor.confirm and a
 * signer rebuilt from a stored HardwareKeyRecord must refuse with WRONG_DEVICE when the device
 * does not hold the expected key. After each test the kit and the stub server are closed.
 */
package telbevan.app.ledger

import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.doors.HardwareDoor
import telbevan.app.ffi.SigningKey
import telbevan.app.vault.HardwareKeyRecord
import telbevan.stub.StubServer
import kotlin.test.assertFailsWith

/** A device that holds other keys, through the bridge, with the SDK's fake device at the other end. */
@RunWith(RobolectricTestRunner::class)
class HardwareWalletTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private lateinit var devices: DmkLedgerDevices
    /**
     * Throws if the kit has no fake device.
     */
    private val fake get() = devices.kit.fakeDevice!!

    @Before
    fun fakeDevice() {
        server.install()
        // Set before DmkLedgerDevices.get, together with location being on, so the devices are
        // built with both in place.
        System.setProperty("ENABLE_FAKE", "true")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        devices = DmkLedgerDevices.get(app)
    }

    @After
    fun stop() {
        // Each test's application gets its own SDK, which has to let go of the one before.
        devices.kit.close()
        server.close()
    }

    /**
     * Exactly one device must be found; the trailing lambda is left empty.
     */
    private fun opened(): SolanaApp = devices.open(devices.scan().single()) {}

    @Test
    fun aDeviceWithOtherKeysIsTheWrongDevice() {
        val stranger = SigningKey.generate().publicKey()
        val path = LedgerPath(LedgerPath.Form.TELBEVAN, 0)
        opened().use { solana ->
            val door = HardwareDoor(CardLookup(SolanaRpc(UrlHttpTransport())))
            // The candidate's address is a freshly made key, which the fake device cannot hold.
            val wrong = HardwareDoor.Candidate(path, stranger, identityAddress = null, isPrimaryAuthority = false)
            assertEquals(LedgerProblem.WRONG_DEVICE, assertFailsWith<LedgerException> { door.confirm(solana, wrong) }.problem)
        }
        // The same mismatch must surface on the signing path, built from a saved record instead of
        // a live session.
        val signer = devices.signer(HardwareKeyRecord(stranger, path, "Nano X FAKE"))
        assertEquals(LedgerProblem.WRONG_DEVICE, assertFailsWith<LedgerException> { signer.signText("hello") }.problem)
    }
}
