// A stand-in for Android's key store, for the tests and the README's start: Robolectric has no
// "AndroidKeyStore" provider, so this JCA provider under that name keeps AES keys in memory for
// the process. It is not the device's key store: it has no StrongBox and no secure hardware, and
// it asks for no authentication (the run plays the biometric prompt's part). A key made with
// setInvalidatedByBiometricEnrollment is invalidated by [AndroidKeyStoreStandIn.enrolNewBiometric],
// as a new fingerprint would.
package telbevan.stub

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Installs the provider and plays the device's part in key invalidation. */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    internal val keys = ConcurrentHashMap<String, StandInKey>()

    /**
     * Registers the provider (again, with an empty store) under the name the app asks for, first
     * in the list as on a phone, so that its cipher is the one chosen for its keys.
     */
    fun install() {
        keys.clear()
        Security.removeProvider(NAME)
        Security.insertProviderAt(StandInProvider(), 1)
    }

    /** A new biometric was enrolled: every key bound to the enrolment stops working. */
    fun enrolNewBiometric() {
        keys.values.filter { it.boundToEnrolment }.forEach { it.invalidated = true }
    }

    private class StandInProvider : Provider(NAME, "1.0", "stand-in for Android's key store") {
        init {
            putService(Factory(this, "KeyStore", NAME) { StandInKeyStoreSpi() })
            putService(Factory(this, "KeyGenerator", "AES") { StandInKeyGenerator() })
            // Only this provider's cipher takes its keys, as on a phone, where key store keys
            // never leave the key store.
            putService(
                Factory(this, "Cipher", "AES/GCM/NoPadding", mapOf("SupportedKeyClasses" to StandInKey::class.java.name)) {
                    StandInCipher()
                },
            )
        }
    }

    private class Factory(
        provider: Provider,
        type: String,
        algorithm: String,
        attributes: Map<String, String> = emptyMap(),
        private val make: () -> Any,
    ) : Provider.Service(provider, type, algorithm, "telbevan.stub.${type}StandIn", null, attributes) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }
}

/** A key that stays inside the stand-in: it shows neither its bytes nor a format. */
class StandInKey internal constructor(internal val bytes: ByteArray, internal val boundToEnrolment: Boolean) : SecretKey {
    @Volatile internal var invalidated = false
    override fun getAlgorithm() = "AES"
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
}

private class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    // As on a phone, an entry is handed out without a password.
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}

private class StandInKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
    }

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "not initialised" }
        // This stand-in has no StrongBox, like many phones.
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        // A spec without a size gets the key store's default, 128 bits.
        val bytes = ByteArray(spec.keySize.takeIf { it > 0 }?.div(8) ?: 16).also(SecureRandom()::nextBytes)
        val key = StandInKey(bytes, spec.isUserAuthenticationRequired && spec.isInvalidatedByBiometricEnrollment)
        AndroidKeyStoreStandIn.keys[spec.keystoreAlias] = key
        return key
    }
}

/** AES/GCM under a [StandInKey]; like the key store, it picks the IV on encrypt. */
private class StandInCipher : CipherSpi() {
    private val inner = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")

    override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val standIn = key as? StandInKey ?: throw java.security.InvalidKeyException("not a key store key")
        if (standIn.invalidated) throw KeyPermanentlyInvalidatedException()
        val raw = SecretKeySpec(standIn.bytes, "AES")
        if (opmode == Cipher.ENCRYPT_MODE) {
            inner.init(opmode, raw, GCMParameterSpec(128, ByteArray(12).also(SecureRandom()::nextBytes)))
        } else {
            inner.init(opmode, raw, params)
        }
    }

    override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = engineInit(opmode, key, null as AlgorithmParameterSpec?, random)
    override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
        engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)
    override fun engineSetMode(mode: String?) {}
    override fun engineSetPadding(padding: String?) {}
    override fun engineGetBlockSize() = 16
    override fun engineGetOutputSize(inputLen: Int) = inner.getOutputSize(inputLen)
    override fun engineGetIV(): ByteArray? = inner.iv
    override fun engineGetParameters(): AlgorithmParameters? = inner.parameters
    override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = inner.update(input, offset, len)
    override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
        inner.update(input, offset, len, output, outOffset)
    override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = try {
        inner.doFinal(input ?: ByteArray(0), offset, len)
    } catch (e: java.security.ProviderException) {
        // Input shorter than a tag: the key store reports it as a failed tag.
        throw AEADBadTagException(e.message)
    }
    override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
        inner.doFinal(input ?: ByteArray(0), offset, len, output, outOffset)
}
