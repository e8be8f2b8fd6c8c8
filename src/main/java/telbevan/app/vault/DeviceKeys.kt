package telbevan.app.vault

import java.io.IOException
import java.security.KeyStoreException
import javax.crypto.Cipher

/**
 * The device keystore, reduced to what the vault needs.
 *
 * This interface wraps and unwraps; which key means what is the caller's business.
 */
interface DeviceKeys {
    /** Wrap [plaintext] with the device key. */
    @Throws(DeviceKeyException.Unavailable::class, IOException::class, KeyStoreException::class)
    fun wrapWithDeviceKey(plaintext: ByteArray): WrappedSecret

    /** Unwrap what [wrapWithDeviceKey] produced. */
    @Throws(DeviceKeyException.Unavailable::class, IOException::class)
    fun unwrapWithDeviceKey(wrapped: WrappedSecret): ByteArray

    /** A cipher in ENCRYPT mode under the biometric key. */
    fun newBiometricEncryptCipher(): Cipher

    /**
     * A decrypt cipher under the biometric key for [iv].
     *
     * @throws DeviceKeyException.BiometricKeyInvalidated when a new enrolment invalidated the key.
     */
    @Throws(
        DeviceKeyException.BiometricKeyInvalidated::class,
        DeviceKeyException.Unavailable::class,
        IOException::class,
    )
    /**
     * iv must be the one the encrypt cipher produced for the same data; any other iv will not
     * recover it. Unlike newBiometricEncryptCipher, this declares its failures, so callers must
     * handle an invalidated key.
     */
    fun biometricDecryptCipher(iv: ByteArray): Cipher

    /** Remove the biometric key. */
    fun deleteBiometricKey()
}
