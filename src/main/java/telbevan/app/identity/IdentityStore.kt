package telbevan.app.identity

import telbevan.app.vault.writeAtomically
import java.io.File

/**
 * Records which identity card the wallet in [directory] opens, so that it is known while the
 * wallet is locked: to the background rotation check, and to the wipe.
 */
class IdentityStore(private val directory: File) {
    /** The wallet's [address] and the card it opens. */
    data class Record(val address: String, val identity: String)

    private val file = File(directory, FILE)

    /** Null when no record exists or it is not in the expected form. */
    fun read(): Record? {
        if (!file.exists()) return null
        val lines = String(file.readBytes(), Charsets.UTF_8).split('\n')
        if (lines.size != 3 || lines[0] != HEADER || lines[1].isBlank() || lines[2].isBlank()) return null
        return Record(lines[1], lines[2])
    }

    fun write(record: Record) =
        writeAtomically(directory, file, "$HEADER\n${record.address}\n${record.identity}".toByteArray(Charsets.UTF_8))

    fun clear() {
        file.delete()
    }

    private companion object {
        const val FILE = "identity.txt"
        const val HEADER = "telbevan-identity 1"
    }
}
