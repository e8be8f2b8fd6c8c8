package telbevan.app

import telbevan.app.vault.writeAtomically
import java.io.File

// Remembers whether the placeholder note was dismissed, as a marker file in [directory].
class PlaceholderNoteStore(private val directory: File) {

    private val file: File = File(directory, FILE)

    /**
     * Counts as dismissed only if the file reads back exactly CONTENT; a read failure or other
     * content counts as not dismissed.
     */
    fun dismissed(): Boolean = file.exists() && runCatching {
        String(file.readBytes(), Charsets.UTF_8)
    }.getOrNull() == CONTENT

    fun dismiss() = writeAtomically(directory, file, CONTENT.toByteArray(Charsets.UTF_8))

    private companion object {
        const val FILE = "placeholder_note.txt"
        // Changing this text makes earlier dismissals read as not dismissed.
        const val CONTENT = "telbevan-placeholder-note 1\ndismissed"
    }
}
