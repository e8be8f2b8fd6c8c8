/*
 * Encrypts and decrypts small secrets with AES-GCM keys held in the Android Keystore, and hands
 * out initialised ciphers for a biometric prompt to finish. Every public method opens a new
 * KeyStore instance and a new Cipher, and turns any GeneralSecurityException into
 * DeviceKeyException.Unavailable. Keys are created lazily by ensureKey on the encrypt paths only,
 * so the decrypt paths expect the key to exist already. Each biometric encrypt replaces the
 * previous biometric key, so secrets wrapped under the old key can no longer be opened.
 */
package telbevan.app.vault

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore-backed wrapping with AES/GCM keys generated on the phone.
 *
 * Two keys:
 *  - [deviceAlias] wraps without demanding authentication per use.
 *  - [biometricAlias] demands biometric authentication for every use, and
 *    enrolling a new biometric invalidates it.
 *
 * StrongBox is tried first and the plain Keystore is the fallback when the
 * StrongBox key cannot be generated.
 */
class KeystoreDeviceKeys(
    private val deviceAlias: String,
    private val biometricAlias: String,
) : DeviceKeys {
    /**
     * The Keystore picks a random IV at init. cipher.iv is read before doFinal and returned beside
     * the ciphertext, which carries the GCM tag at its end.
     */
    override fun wrapWithDeviceKey(plaintext: ByteArray): WrappedSecret {
        ensureKey(deviceAlias, userAuthentication = false)
        val cipher = cipher()
        return try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(deviceAlias))
            WrappedSecret(cipher.iv, cipher.doFinal(plaintext))
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the device key would not encrypt", exception)
        }
    }

    /**
     * There is no ensureKey call here, so a missing device key raises Unavailable instead of
     * generating a new key that could never open the stored data. A tampered IV or ciphertext
     * fails the GCM tag check and also comes out as Unavailable.
     */
    override fun unwrapWithDeviceKey(wrapped: WrappedSecret): ByteArray {
        val cipher = cipher()
        return try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey(deviceAlias), gcm(wrapped.iv))
            cipher.doFinal(wrapped.ciphertext)
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the device key would not decrypt", exception)
        }
    }

    /**
     * The cipher comes back initialised but unusable until the caller's biometric authentication
     * authorises it, because the key has no validity window.
     */
    override fun newBiometricEncryptCipher(): Cipher {
        // `ensureKey` keeps any key it finds, so the old biometric key is deleted
        // first to get a fresh one.
        deleteBiometricKey()
        ensureKey(biometricAlias, userAuthentication = true)
        val cipher = cipher()
        return try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(biometricAlias))
            cipher
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the biometric key would not initialise", exception)
        }
    }

    /**
     * The IV must be the one returned by the cipher from newBiometricEncryptCipher.
     * KeyPermanentlyInvalidatedException is itself a GeneralSecurityException, so it has to be
     * caught first; otherwise it would be reported as Unavailable.
     */
    override fun biometricDecryptCipher(iv: ByteArray): Cipher {
        val cipher = cipher()
        return try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey(biometricAlias), gcm(iv))
            cipher
        } catch (exception: KeyPermanentlyInvalidatedException) {
            // A new biometric was enrolled and the key will never work again.
            throw DeviceKeyException.BiometricKeyInvalidated(exception)
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the biometric key would not initialise", exception)
        }
    }

    /**
     * Runs before every new biometric key is made, including the first, when no entry exists yet.
     */
    override fun deleteBiometricKey() {
        try {
            keyStore().deleteEntry(biometricAlias)
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the biometric key would not delete", exception)
        }
    }

    /** Deletes the device key as well as the biometric key. */
    fun deleteAll() {
        // If deleting the device key throws, the biometric entry is left in place.
        try {
            keyStore().run {
                deleteEntry(deviceAlias)
                deleteEntry(biometricAlias)
            }
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the Keystore keys would not delete", exception)
        }
    }

    /**
     * load(null) must run before any other call; the Android Keystore takes no stream or password.
     */
    private fun keyStore(): KeyStore = try {
        KeyStore.getInstance(PROVIDER).apply { load(null) }
    } catch (exception: GeneralSecurityException) {
        throw DeviceKeyException.Unavailable("the Android Keystore is not available", exception)
    }

    /**
     * A missing alias (getKey returns null) and an entry that is not a SecretKey both end up at
     * the elvis and throw without a cause.
     */
    private fun secretKey(alias: String): SecretKey = try {
        keyStore().getKey(alias, null) as? SecretKey
    } catch (exception: GeneralSecurityException) {
        throw DeviceKeyException.Unavailable("the Keystore would not return $alias", exception)
    }
        ?: throw DeviceKeyException.Unavailable("no Keystore key $alias")

    /**
     * An existing alias is kept as it is, which makes repeated calls cheap.
     */
    private fun ensureKey(alias: String, userAuthentication: Boolean) {
        if (keyStore().containsAlias(alias)) return
        val generator = try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("no AES key generator in the Keystore", exception)
        }
        // ProviderException is a RuntimeException, which the outer catch would miss, so it gets
        // its own inner catch to trigger the fallback. A ProviderException from the plain Keystore
        // attempt escapes unwrapped.
        try {
            try {
                generator.init(spec(alias, userAuthentication, strongBox = true))
                generator.generateKey()
            } catch (strongBoxMissing: ProviderException) {
                // StrongBox could not generate the key; fall back to the plain Keystore.
                generator.init(spec(alias, userAuthentication, strongBox = false))
                generator.generateKey()
            }
        } catch (exception: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the Keystore would not generate $alias", exception)
        }
    }

    /**
     * One key serves both purposes, so the same alias encrypts and decrypts.
     */
    private fun spec(alias: String, userAuthentication: Boolean, strongBox: Boolean): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_BITS)
            .setIsStrongBoxBacked(strongBox)
        if (userAuthentication) {
            // Every use needs a strong biometric, and a new enrolment invalidates the key.
            builder.setUserAuthenticationRequired(true)
            builder.setInvalidatedByBiometricEnrollment(true)
            // With a timeout of 0, each operation needs its own strong-biometric authentication.
            // Below R, only setUserAuthenticationRequired applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            }
        }
        return builder.build()
    }

    private fun cipher(): Cipher = try {
        Cipher.getInstance(TRANSFORMATION)
    } catch (exception: GeneralSecurityException) {
        throw DeviceKeyException.Unavailable("no AES/GCM/NoPadding cipher", exception)
    }

    private fun gcm(iv: ByteArray): GCMParameterSpec = GCMParameterSpec(TAG_BITS, iv)

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        // Resolves to AES/GCM/NoPadding, matching the block mode and padding the keys are
        // restricted to.
        const val TRANSFORMATION =
            "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"

        const val KEY_BITS = 256

        // The decrypt side must use the same tag length the encrypt side produced, or the tag
        // check fails.
        const val TAG_BITS = 128
    }
}
