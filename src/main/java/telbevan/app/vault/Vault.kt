package telbevan.app.vault

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The account's secret on this phone, opened with a PIN or a biometric.
 *
 * The secret is sealed under a key stretched from the PIN and then wrapped with the device key, so
 * the file opens on this phone only and only with the PIN; wrong PINs feed the [AttemptLog] that
 * [Backoff] turns into lockouts, and both survive a restart. The biometric slot seals the same
 * secret under a random key that only the biometric key can unwrap. [exists] reports an account
 * held elsewhere (a hardware wallet's record), which a second setup must not replace.
 *
 * Every call blocks; callers keep it off the main thread.
 */
class Vault(
    private val storage: VaultStorage,
    private val keys: DeviceKeys,
    private val exists: () -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Whether a PIN-locked secret is stored; a damaged one counts, so unlock can report it. */
    fun isSetUp(): Boolean = try {
        storage.readKey() != null
    } catch (e: VaultFormatException) {
        true
    }

    /** Stores [secret] under [pin]. */
    @Throws(UnlockException::class, DeviceKeyException::class)
    fun setUp(pin: String, secret: ByteArray) {
        if (pin.length < MIN_PIN) throw UnlockException.PinTooShort(MIN_PIN)
        if (exists() || isSetUp()) throw UnlockException.AlreadySetUp()
        val salt = random(SALT_BYTES)
        storage.writeKey(keys.wrapWithDeviceKey(salt + seal(pinKey(pin, salt), secret)))
        storage.writeAttempts(AttemptLog.clean(now()))
    }

    /** How long the PIN stays refused, zero when it may be tried. */
    @Throws(UnlockException.Damaged::class)
    fun lockedForMillis(): Long = Backoff.remainingLockMillis(attempts(), now())

    /**
     * The secret behind [pin]. A running lockout refuses before the PIN is checked; a wrong PIN is
     * counted, and the lockout it earns is written before [UnlockException.WrongPin] is thrown.
     */
    @Throws(UnlockException::class)
    fun unlock(pin: String): ByteArray {
        val wrapped = damagedIf { storage.readKey() } ?: throw UnlockException.NotSetUp()
        val log = attempts()
        val remaining = Backoff.remainingLockMillis(log, now())
        if (remaining > 0) throw UnlockException.LockedOut(remaining)
        val opened = try {
            keys.unwrapWithDeviceKey(wrapped)
        } catch (e: DeviceKeyException) {
            throw UnlockException.Damaged("the device key would not open the vault", e)
        }
        if (opened.size < SALT_BYTES + IV_BYTES + TAG_BITS / 8) throw UnlockException.Damaged("the vault key is truncated", null)
        val secret = try {
            open(pinKey(pin, opened.copyOf(SALT_BYTES)), opened.copyOfRange(SALT_BYTES, opened.size))
        } catch (e: AEADBadTagException) {
            val failures = log.failures + 1
            val lockout = Backoff.lockoutAfter(failures)
            val time = now()
            storage.writeAttempts(AttemptLog(failures, if (lockout > 0) time + lockout else 0, time))
            throw UnlockException.WrongPin(failures, lockout, e)
        }
        storage.writeAttempts(AttemptLog.clean(now()))
        return secret
    }

    /** Whether biometric unlock is on. */
    fun biometricEnabled(): Boolean = try {
        storage.readBiometric() != null
    } catch (e: VaultFormatException) {
        false
    }

    /** A fresh biometric key's encrypt cipher, for the prompt that turns biometric unlock on. */
    fun biometricEnrolCipher(): Cipher = keys.newBiometricEncryptCipher()

    /** Turns biometric unlock on for [secret] with the [cipher] the prompt authorised. */
    fun enableBiometric(cipher: Cipher, secret: ByteArray) {
        val slotKey = random(KEY_BYTES)
        val wrapped = WrappedSecret(cipher.iv, cipher.doFinal(slotKey))
        storage.writeBiometric(BiometricSlot(wrapped, seal(slotKey, secret)))
    }

    /**
     * The decrypt cipher for the biometric prompt. A key invalidated by a new enrolment turns
     * biometric unlock off, so the PIN is asked from then on.
     */
    @Throws(UnlockException::class, DeviceKeyException::class)
    fun biometricUnlockCipher(): Cipher {
        val slot = damagedIf { storage.readBiometric() } ?: throw UnlockException.BiometricNotEnabled()
        return try {
            keys.biometricDecryptCipher(slot.wrapped.iv)
        } catch (e: DeviceKeyException.BiometricKeyInvalidated) {
            storage.deleteBiometric()
            throw UnlockException.BiometricInvalidated(e)
        }
    }

    /** The secret, opened with the [cipher] the prompt authorised. */
    @Throws(UnlockException::class)
    fun unlockWithBiometric(cipher: Cipher): ByteArray {
        val slot = damagedIf { storage.readBiometric() } ?: throw UnlockException.BiometricNotEnabled()
        return try {
            open(cipher.doFinal(slot.wrapped.ciphertext), slot.sealedKey)
        } catch (e: GeneralSecurityException) {
            throw UnlockException.Damaged("the biometric slot would not open", e)
        }
    }

    fun disableBiometric() {
        storage.deleteBiometric()
        keys.deleteBiometricKey()
    }

    private fun attempts(): AttemptLog = damagedIf { storage.readAttempts() } ?: AttemptLog.clean(now())

    private fun <T> damagedIf(read: () -> T): T = try {
        read()
    } catch (e: VaultFormatException) {
        throw UnlockException.Damaged(e.message ?: "the vault is damaged", e)
    }

    private fun pinKey(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_ROUNDS, KEY_BYTES * 8)
        return try {
            SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** [plaintext] under [key]: the IV followed by the ciphertext and its tag. */
    private fun seal(key: ByteArray, plaintext: ByteArray): ByteArray {
        val iv = random(IV_BYTES)
        val cipher = Cipher.getInstance(SEAL)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(plaintext)
    }

    private fun open(key: ByteArray, sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(SEAL)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private fun random(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)

    companion object {
        /** The shortest PIN a vault takes. */
        const val MIN_PIN = 6

        private const val KDF = "PBKDF2WithHmacSHA256"
        private const val PIN_ROUNDS = 100_000
        private const val SEAL = "AES/GCM/NoPadding"
        private const val SALT_BYTES = 16
        private const val IV_BYTES = 12
        private const val KEY_BYTES = 32
        private const val TAG_BITS = 128
    }
}
