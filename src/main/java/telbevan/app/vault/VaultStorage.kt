/*
 * Stores the device-wrapped key, the attempt log and the biometric slot as small text files. Each
 * write joins a header and the encoded fields with newlines and hands the bytes to
 * writeAtomically. Each read splits the file back, checks the header and the field count, then
 * decodes. A missing file reads as null, and any other mismatch throws VaultFormatException, so a
 * caller can tell a record never written from one it cannot use.
 */
package telbevan.app.vault

import java.io.File
import java.util.Base64

/**
 * The vault's files in [directory]: the device-wrapped key, the [AttemptLog] and the
 * [BiometricSlot]. Each is a header line and its fields, one per line, with no trailing newline;
 * a file in any other form throws [VaultFormatException].
 */
class VaultStorage(private val directory: File) {

    /**
     * Field 0 is the IV and field 1 the ciphertext, the order writeKey uses.
     */
    fun readKey(): WrappedSecret? =
        read(KEY, KEY_HEADER, 2)?.let { WrappedSecret(decode(it[0]), decode(it[1])) }

    fun writeKey(key: WrappedSecret) = write(KEY, KEY_HEADER, encode(key.iv), encode(key.ciphertext))

    fun readAttempts(): AttemptLog? = read(ATTEMPTS, ATTEMPTS_HEADER, 3)?.let {
        // Every field must parse as a Long; the failure count is then narrowed with toInt.
        val numbers = it.map { field -> field.toLongOrNull() ?: throw VaultFormatException("the attempt log is unreadable") }
        AttemptLog(numbers[0].toInt(), numbers[1], numbers[2])
    }

    fun writeAttempts(log: AttemptLog) = write(
        ATTEMPTS,
        ATTEMPTS_HEADER,
        log.failures.toString(),
        log.lockedUntilMillis.toString(),
        log.recordedAtMillis.toString(),
    )

    fun readBiometric(): BiometricSlot? = read(BIOMETRIC, BIOMETRIC_HEADER, 3)?.let {
        BiometricSlot(WrappedSecret(decode(it[0]), decode(it[1])), decode(it[2]))
    }

    fun writeBiometric(slot: BiometricSlot) = write(
        BIOMETRIC,
        BIOMETRIC_HEADER,
        encode(slot.wrapped.iv),
        encode(slot.wrapped.ciphertext),
        encode(slot.sealedKey),
    )

    fun deleteBiometric() {
        File(directory, BIOMETRIC).delete()
    }

    /** The fields under [header], or null when the file does not exist. */
    private fun read(name: String, header: String, fields: Int): List<String>? {
        val file = File(directory, name)
        if (!file.exists()) return null
        // Files are written without a trailing newline, so a key file "header\nA\nB" splits into
        // exactly 3 parts, fields + 1. A trailing newline or an empty file changes the count and
        // fails the check.
        val lines = String(file.readBytes(), Charsets.UTF_8).split('\n')
        if (lines.size != fields + 1 || lines[0] != header) {
            throw VaultFormatException("$name is not one this build wrote")
        }
        return lines.drop(1)
    }

    private fun write(name: String, header: String, vararg fields: String) =
        writeAtomically(directory, File(directory, name), (listOf(header) + fields).joinToString("\n").toByteArray(Charsets.UTF_8))

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * The basic decoder throws IllegalArgumentException on text that is not base64; it is rethrown
     * as VaultFormatException like the other format errors.
     */
    private fun decode(text: String): ByteArray = try {
        Base64.getDecoder().decode(text)
    } catch (e: IllegalArgumentException) {
        throw VaultFormatException("a vault field is not base64: ${e.message}")
    }

    private companion object {
        const val KEY = "key.txt"
        const val KEY_HEADER = "telbevan-vault-key 1"
        const val ATTEMPTS = "attempts.txt"
        const val ATTEMPTS_HEADER = "telbevan-vault-attempts 1"
        const val BIOMETRIC = "biometric.txt"
        const val BIOMETRIC_HEADER = "telbevan-vault-biometric 1"
    }
}
