package telbevan.app.ledger

import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import telbevan.app.R
import telbevan.app.chain.Endpoints
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.doors.HardwareDoor
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.deriveKeyLinkAddress
import telbevan.app.ffi.verifySignature
import telbevan.app.vault.HardwareKeyRecord
import telbevan.app.vault.HardwareKeyStore
import telbevan.stub.StubChain
import telbevan.stub.StubServer
import kotlin.test.assertFailsWith

/** The hardware wallet's jobs through the bridge, with the SDK's fake device at the other end. */
@RunWith(RobolectricTestRunner::class)
class HardwareWalletTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private lateinit var devices: DmkLedgerDevices
    private val fake get() = devices.kit.fakeDevice!!

    @Before
    fun fakeDevice() {
        server.install()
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

    private fun opened(): SolanaApp = devices.open(devices.scan().single()) {}

    @Test
    fun signsInWithAHardwareWallet() {
        val found = devices.scan().single()
        assertEquals("Nano X", found.model)
        assertFalse(found.overUsb)
        // The person unlocks the device when asked to, then allows the app to open.
        fake.lock()
        val prompts = mutableListOf<LedgerPrompt>()
        devices.open(found) { prompts += it; if (it == LedgerPrompt.UNLOCK) fake.unlock() }.use { solana ->
            assertEquals(listOf(LedgerPrompt.UNLOCK, LedgerPrompt.CONFIRM_OPEN_APP), prompts.distinct())
            assertEquals("1.10.1", solana.version())
            fake.blindSigningEnabled = false
            assertFalse(solana.blindSigningEnabled())
            fake.blindSigningEnabled = true
            assertTrue(solana.blindSigningEnabled())

            // Account 2 of the app's own path holds a card on the chain.
            val key = solana.publicKey(LedgerPath(LedgerPath.Form.TELBEVAN, 2), false)
            val identity = SigningKey.generate().publicKey()
            val vault = Endpoints.TELBEVAN_VAULT_PROGRAM_ID
            server.chain.accounts[identity] = StubChain.Account(vault, byteArrayOf(1) + Base58.decode(key) + byteArrayOf(0, 0))
            server.chain.accounts[deriveKeyLinkAddress(key, vault)] = StubChain.Account(vault, byteArrayOf(2) + Base58.decode(identity))

            val door = HardwareDoor(CardLookup(SolanaRpc(UrlHttpTransport())))
            val candidates = door.scan(solana)
            assertEquals(
                listOf(LedgerPath(LedgerPath.Form.TELBEVAN, 2), LedgerPath(LedgerPath.Form.TELBEVAN, 0), LedgerPath(LedgerPath.Form.LEDGER_LIVE, 0)),
                candidates.map { it.path },
            )
            assertEquals(identity, candidates[0].identityAddress)
            door.confirm(solana, candidates[0])
            // Remembered as a hardware account, and signed for from what was remembered.
            val store = HardwareKeyStore(app.filesDir)
            store.write(HardwareKeyRecord(candidates[0].address, candidates[0].path, found.name))
            val signer = devices.signer(store.read()!!)
            assertEquals(key, signer.address)
            assertTrue(signer.hardware)
        }
    }

    @Test
    fun aRefusalOnTheDeviceIsNamed() {
        fake.refuse = true
        val refused = assertFailsWith<LedgerException> { opened() }
        assertEquals(LedgerProblem.REJECTED, refused.problem)
        assertEquals("You rejected the request on your Ledger.", app.getString(refused.problem.textResource()))
    }

    @Test
    fun signsForAPageOnTheDeviceAndIsDeclinedThere() {
        val path = LedgerPath(LedgerPath.Form.LEDGER_LIVE, 1)
        val address = opened().use { it.publicKey(path, false) }
        val signer = devices.signer(HardwareKeyRecord(address, path, "Nano X FAKE"))

        // Longer than one APDU, so it goes to the device in chunks.
        val message = ByteArray(600) { it.toByte() }
        val signed = signer.signTransactionMessage(message)
        assertEquals(address, signed.signer)
        assertTrue(verifySignature(Base58.decode(address), message, signed.signature))
        val text = signer.signText("Sign in to Telbevan")
        assertEquals("offchain", text.format.wire)
        assertTrue(verifySignature(Base58.decode(address), LedgerSigner.offchainMessage("Sign in to Telbevan"), text.signature))

        fake.refuse = true
        assertEquals(LedgerProblem.REJECTED, assertFailsWith<LedgerException> { signer.signTransactionMessage(message) }.problem)
        fake.refuse = false
        fake.blindSigningEnabled = false
        assertEquals(LedgerProblem.BLIND_SIGNING_OFF, assertFailsWith<LedgerException> { signer.signTransactionMessage(message) }.problem)
    }

    @Test
    fun aDeviceWithOtherKeysIsTheWrongDevice() {
        val stranger = SigningKey.generate().publicKey()
        val path = LedgerPath(LedgerPath.Form.TELBEVAN, 0)
        opened().use { solana ->
            val door = HardwareDoor(CardLookup(SolanaRpc(UrlHttpTransport())))
            val wrong = HardwareDoor.Candidate(path, stranger, identityAddress = null, isPrimaryAuthority = false)
            assertEquals(LedgerProblem.WRONG_DEVICE, assertFailsWith<LedgerException> { door.confirm(solana, wrong) }.problem)
        }
        val signer = devices.signer(HardwareKeyRecord(stranger, path, "Nano X FAKE"))
        assertEquals(LedgerProblem.WRONG_DEVICE, assertFailsWith<LedgerException> { signer.signText("hello") }.problem)
    }

    @Test
    fun aPhoneWithoutBluetoothIsNotOfferedTheHardwareDoor() {
        assertEquals(1, LedgerAvailability.ifSupported { 1 })
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertNull(LedgerAvailability.ifSupported { 1 })
    }
}
