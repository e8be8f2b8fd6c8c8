package telbevan.app.vault

import telbevan.app.ledger.LedgerPath
import java.io.File

/**
 * Where a hardware wallet's record is written down: a header line followed by the address, the
 * path and the device name, one per line.
 */
class HardwareKeyStore(private val directory: File) {

    private val file = File(directory, FILE)

    fun exists(): Boolean = file.exists()

    @Throws(VaultFormatException::class)
    fun read(): HardwareKeyRecord? {
        if (!file.exists()) return null
        val lines = String(file.readBytes(), Charsets.UTF_8).split('\n')
        // Exactly LINES lines under this header. A trailing newline or an extra line is rejected
        // rather than ignored.
        if (lines.size != LINES || lines[0] != HEADER) {
            throw VaultFormatException("the hardware key record is not one this build wrote")
        }
        val path = try {
            LedgerPath.parse(lines[2])
        } catch (e: IllegalArgumentException) {
            throw VaultFormatException("the hardware key record's path is unreadable: ${e.message}")
        }
        // Only the path is parsed. The address and device name are taken as written.
        return HardwareKeyRecord(lines[1], path, lines[3])
    }

    @Throws(UnlockException.AlreadySetUp::class)
    fun write(record: HardwareKeyRecord) {
        // Never overwrites. A second setup throws AlreadySetUp, so the record is written once.
        if (file.exists()) throw UnlockException.AlreadySetUp()
        // A device name is the one free-text line in here. Line breaks are replaced so it
        // cannot forge a line and the file reads back as written.
        val name = record.deviceName.replace('\n', ' ').replace('\r', ' ')
        // The order must match read: address at 1, path at 2, name at 3. path.toString() is what
        // read passes back to LedgerPath.parse.
        val body = listOf(HEADER, record.address, record.path.toString(), name).joinToString("\n")
        writeAtomically(directory, file, body.toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val FILE = "hardware.txt"
        const val HEADER = "telbevan-hardware-key 1"
        const val LINES = 4
    }
}
