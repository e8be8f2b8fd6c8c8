package telbevan.app.vault

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Replaces [file] in [directory] with [bytes], creating the directory if needed. The bytes go to
 * a temporary file first and are renamed over [file], so a reader sees the old content or the new,
 * never a half-written file.
 */
fun writeAtomically(directory: File, file: File, bytes: ByteArray) {
    directory.mkdirs()
    val temp = File.createTempFile(file.name, ".tmp", directory)
    try {
        temp.writeBytes(bytes)
        Files.move(
            temp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } finally {
        temp.delete()
    }
}
