package telbevan.app.vault

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telbevan.stub.AndroidKeyStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A 32-byte secret holding 0..31, so a wrong decryption cannot pass assertArrayEquals.
     */
    private val secret = ByteArray(32) { it.toByte() }
    /**
     * Read by each Vault through its clock lambda; tests advance it by hand to cross lockout
     * boundaries.
     */
    private var clock = 1_000_000L
    private lateinit var dir: File
    private val keys = KeystoreDeviceKeys("device", "biometric")

    @Before
    fun installKeyStore() {
        // Installed before each test, before any Vault touches the key store.
        AndroidKeyStoreStandIn.install()
        dir = folder.newFolder("vault")
    }

    /** A vault over [dir], as a fresh process would open it. */
    private fun vault(hardware: Boolean = false) = Vault(VaultStorage(dir), keys, { hardware }) { clock }

    @Test
    fun setUpRefusesAShortPinAndASecondAccount() {
        // Five digits is below MIN_PIN; the exception carries the minimum so the UI can state it.
        val short = assertThrows(UnlockException.PinTooShort::class.java) { vault().setUp("12345", secret) }
        assertEquals(Vault.MIN_PIN, short.minimum)
        assertFalse(vault().isSetUp())
        // A vault whose hardware lambda returns true refuses setup with AlreadySetUp here, even
        // though no vault exists yet on disk.
        assertThrows(UnlockException.AlreadySetUp::class.java) { vault(hardware = true).setUp("123456", secret) }
        vault().setUp("123456", secret)
        assertThrows(UnlockException.AlreadySetUp::class.java) { vault().setUp("654321", secret) }
        assertArrayEquals(secret, vault().unlock("123456"))
    }

    @Test
    fun wrongPinsAreCountedAndTheLockoutOutlivesARestart() {
        vault().setUp("123456", secret)
        // Each of the free attempts counts one more failure and sets no lockout, even though every
        // attempt opens a new Vault.
        for (n in 1..Backoff.FREE_ATTEMPTS) {
            val wrong = assertThrows(UnlockException.WrongPin::class.java) { vault().unlock("000000") }
            assertEquals(n, wrong.failures)
            assertEquals(0L, wrong.lockoutMillis)
        }
        // The first failure past the free attempts starts a 30 000 ms lockout.
        val fifth = assertThrows(UnlockException.WrongPin::class.java) { vault().unlock("000000") }
        assertEquals(30_000L, fifth.lockoutMillis)

        // A new process, and even the right PIN, waits out the lockout.
        clock += 10_000
        // 10 s into the 30 s lockout, even the right PIN is refused with 20 000 ms left, and
        // lockedForMillis reports the same value.
        val locked = assertThrows(UnlockException.LockedOut::class.java) { vault().unlock("123456") }
        assertEquals(20_000L, locked.remainingMillis)
        assertEquals(20_000L, vault().lockedForMillis())

        // At exactly 30 s after the failure the lockout has ended.
        clock += 20_000
        assertArrayEquals(secret, vault().unlock("123456"))
        // The right PIN starts the count again.
        assertEquals(1, assertThrows(UnlockException.WrongPin::class.java) { vault().unlock("000000") }.failures)
    }

    @Test
    fun aDamagedFileIsReportedAsDamagedNotAsAWrongPin() {
        vault().setUp("123456", secret)
        // Keeps the header line but makes the body invalid base64; it must surface as Damaged, not
        // as a wrong PIN.
        File(dir, "key.txt").writeText("telbevan-vault-key 1\nnot base64!")
        assertThrows(UnlockException.Damaged::class.java) { vault().unlock("123456") }

        // Valid base64, but the file's content cannot be used as a key; it must still read as
        // Damaged.
        File(dir, "key.txt").writeText("telbevan-vault-key 1\nAAAA\nAAAA")
        assertThrows(UnlockException.Damaged::class.java) { vault().unlock("123456") }
    }

    @Test
    fun aNewEnrolmentInvalidatesTheBiometricSlotAndThePinStillOpens() {
        val vault = vault()
        vault.setUp("123456", secret)
        // Before enableBiometric, asking for an unlock cipher is refused.
        assertThrows(UnlockException.BiometricNotEnabled::class.java) { vault.biometricUnlockCipher() }
        vault.enableBiometric(vault.biometricEnrolCipher(), secret)
        assertArrayEquals(secret, vault.unlockWithBiometric(vault.biometricUnlockCipher()))

        AndroidKeyStoreStandIn.enrolNewBiometric()
        assertThrows(UnlockException.BiometricInvalidated::class.java) { vault.biometricUnlockCipher() }
        // Once the invalidation is found, biometric unlock is reported as off, while the PIN path
        // still opens the secret.
        assertFalse(vault.biometricEnabled())
        assertArrayEquals(secret, vault.unlock("123456"))
        assertTrue(vault.isSetUp())
    }
}
