package telbevan.app.verify

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Keeps a pending recovery on disk: identity, key, signature and, when set,
 * the time it takes effect, one per line.
 */
class RecoveryStore(
    /** Where the pending file is kept; created on write if missing. */
    private val directory: File,
) {
    /** One pending recovery, as stored. */
    data class Pending(
        val identity: String,
        val key: String,
        val signature: String,
        /** Optional; written as a fourth line when set. */
        val effectiveAt: Long?,
    )

    /**
     * Returns null when the file is missing, unreadable, has fewer than three lines, or any of the
     * first three is blank.
     */
    fun read(): Pending? {
        val file = File(directory, FILE)
        if (!file.exists()) return null
        val lines = try {
            file.readLines()
        } catch (e: IOException) {
            // An unreadable file counts as nothing pending.
            return null
        }
        if (lines.size < 3) return null
        return Pending(
            identity = lines[0].ifBlank { return null },
            key = lines[1].ifBlank { return null },
            signature = lines[2].ifBlank { return null },
            effectiveAt = lines.getOrNull(3)?.toLongOrNull(),
        )
    }

    /** The pending state for [key], if there is one. */
    fun pendingFor(key: String): Pending? =
        read()?.takeIf { it.key == key }

    fun write(pending: Pending) {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("cannot create ${directory.path}")
        }
        val body = buildString {
            // No field may contain a newline, or read splits the lines differently.
            append(pending.identity).append('\n')
            append(pending.key).append('\n')
            append(pending.signature).append('\n')
            pending.effectiveAt?.let { append(it).append('\n') }
        }
        // Write a scratch file, then rename it over the old one, so a torn
        // write never replaces it.
        val file = File(directory, FILE)
        val scratch = File(directory, "$FILE.new")
        FileOutputStream(scratch).use { out ->
            out.write(body.toByteArray())
            out.flush()
            // Synced so the bytes are on disk before the rename makes them the live file.
            out.fd.sync()
        }
        // On failure the scratch file is removed and the old file is left as it was.
        if (!scratch.renameTo(file)) {
            scratch.delete()
            throw IOException("cannot replace ${file.path}")
        }
    }

    fun clear() {
        File(directory, FILE).delete()
    }

    private companion object {
        const val FILE = "recovery.pending"
    }
}
