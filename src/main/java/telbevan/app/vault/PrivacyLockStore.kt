package telbevan.app.vault

import java.io.File
import java.nio.charset.StandardCharsets

/**
 * Whether the app demands a screen lock to open, stored on the phone so the
 * gate can be decided before anything unlocks.
 *
 * This is not a security boundary: nothing authenticates a change to the file.
 */
class PrivacyLockStore(private val directory: File) {
    private val file = File(directory, FILE)

    /** Missing, or anything other than the stored off text, means on. */
    fun enabled(): Boolean = !file.exists() || file.readBytes().toString(StandardCharsets.UTF_8) != "$HEADER\n$OFF"

    fun setEnabled(enabled: Boolean) {
        // Stored as, for example, "telbevan-privacy-lock 1\noff" with no trailing newline. Any
        // extra byte makes enabled() read it as on.
        val text = "$HEADER\n${if (enabled) ON else OFF}"
        writeAtomically(directory, file, text.toByteArray(StandardCharsets.UTF_8))
    }

    private companion object {
        const val FILE = "privacy_lock.txt"
        /**
         * Changing this makes every stored "off" read as on.
         */
        const val HEADER = "telbevan-privacy-lock 1"
        const val ON = "on"
        const val OFF = "off"
    }
}
