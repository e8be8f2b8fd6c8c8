package telbevan.app.ffi

import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A password envelope could not be opened. */
sealed class EnvelopeException(message: String) : Exception(message) {
    /** The envelope's fields are not an envelope this app writes. */
    class Malformed(message: String) : EnvelopeException(message)

    /** The export key or the identity is not the one the envelope was sealed for. */
    class Mismatch : EnvelopeException("the envelope does not open with this password and identity")
}

/** How the wrapping key is derived from the export key: [alg] over [salt] (base64) and [info]. */
class EnvelopeKdf(val alg: String, val salt: String, val info: String, val version: UInt)

/**
 * A signing key sealed under a password's export key, as the key vault stores it. All binary
 * fields are standard base64. [wrap] is the data key under the key the [kdf] derives from the
 * export key; [blob] is the signing key's 32-byte seed under the data key. Both are AES-256-GCM,
 * a 12-byte IV followed by the ciphertext and its 128-bit tag, with the identity address as the
 * associated data, so an envelope opens for the identity it was sealed for and no other.
 */
class PasswordEnvelope(val blob: String, val wrap: String, val kdf: EnvelopeKdf, val envelopeVersion: UInt)

/** An opened envelope: the signing key, and the data key that opened it. */
class OpenedEnvelope(val key: SigningKey, val dek: Secret)

private const val KDF_ALG = "HKDF-SHA256"
private const val KDF_INFO = "telbevan password envelope"
private const val KDF_VERSION = 1u
private const val ENVELOPE_VERSION = 1u

/** Seals [key] under [exportKey] for [identity]. */
@Throws(KeyException::class)
fun sealPasswordEnvelope(key: SigningKey, exportKey: Secret, identity: String): PasswordEnvelope {
    val salt = random(32)
    val dek = random(32)
    val secret = key.secret()
    try {
        val kdf = EnvelopeKdf(KDF_ALG, base64(salt), KDF_INFO, KDF_VERSION)
        val wrap = gcm(Cipher.ENCRYPT_MODE, wrappingKey(exportKey, salt, KDF_INFO), random(12), dek, identity)
        return PasswordEnvelope(base64(gcm(Cipher.ENCRYPT_MODE, dek, random(12), secret, identity)), base64(wrap), kdf, ENVELOPE_VERSION)
    } finally {
        secret.fill(0)
        dek.fill(0)
    }
}

/**
 * Opens an envelope that [sealPasswordEnvelope] made: [record] is its blob and [clientHidden] its
 * wrap.
 *
 * @throws EnvelopeException.Malformed for another version, KDF or shape.
 * @throws EnvelopeException.Mismatch when [exportKey] or [identity] is not the sealed one.
 */
@Throws(EnvelopeException::class)
fun openPasswordEnvelope(
    record: String,
    clientHidden: String,
    kdf: EnvelopeKdf,
    envelopeVersion: UInt,
    exportKey: Secret,
    identity: String,
): OpenedEnvelope {
    if (envelopeVersion != ENVELOPE_VERSION) throw EnvelopeException.Malformed("envelope version $envelopeVersion")
    if (kdf.alg != KDF_ALG || kdf.version != KDF_VERSION) throw EnvelopeException.Malformed("KDF ${kdf.alg} v${kdf.version}")
    val wrap = unbase64(clientHidden)
    val blob = unbase64(record)
    val dek = gcm(Cipher.DECRYPT_MODE, wrappingKey(exportKey, unbase64(kdf.salt), kdf.info), wrap.copyOf(12), wrap.copyOfRange(12, wrap.size), identity)
    if (dek.size != 32) throw EnvelopeException.Malformed("a data key is 32 bytes")
    val secret = gcm(Cipher.DECRYPT_MODE, dek, blob.copyOf(12), blob.copyOfRange(12, blob.size), identity)
    try {
        return OpenedEnvelope(SigningKey.fromSecret(secret), Secret(dek))
    } catch (e: KeyException) {
        throw EnvelopeException.Malformed(e.message ?: "not a key")
    } finally {
        secret.fill(0)
    }
}

private fun wrappingKey(exportKey: Secret, salt: ByteArray, info: String) =
    expand(extract(salt, exportKey.bytes()), info.toByteArray(), 32)

private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, input: ByteArray, identity: String): ByteArray =
    try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(identity.toByteArray())
        val out = cipher.doFinal(input)
        if (mode == Cipher.ENCRYPT_MODE) iv + out else out
    } catch (e: AEADBadTagException) {
        throw EnvelopeException.Mismatch()
    } catch (e: GeneralSecurityException) {
        throw EnvelopeException.Malformed(e.message ?: "not an AES-GCM ciphertext")
    }

private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

private fun unbase64(text: String): ByteArray =
    runCatching { Base64.getDecoder().decode(text) }.getOrNull()?.takeIf { it.size > 12 }
        ?: throw EnvelopeException.Malformed("not a base64 ciphertext")
