package telbevan.app.vault

import java.io.File

/**
 * Records which kind of software key the account in [directory] holds.
 */
class AccountKindStore(private val directory: File) {

    private val file = File(directory, FILE)

    /** UNKNOWN when no record exists or it does not match a known kind. */
    fun read(): AccountKind {
        if (!file.exists()) return AccountKind.UNKNOWN
        // The file must split into exactly the header and one word. A trailing newline adds an
        // empty third item, and that reads as UNKNOWN.
        val lines = String(file.readBytes(), Charsets.UTF_8).split('\n')
        return AccountKind.entries.firstOrNull {
            it != AccountKind.UNKNOWN && lines == listOf(HEADER, it.word)
        } ?: AccountKind.UNKNOWN
    }

    /** Only PASSWORD and SEED are recorded. */
    fun write(kind: AccountKind) {
        // UNKNOWN and LEDGER are refused here, so this file only ever names a software key.
        require(kind == AccountKind.PASSWORD || kind == AccountKind.SEED) {
            "only a software key's kind is recorded"
        }
        writeAtomically(directory, file, "$HEADER\n${kind.word}".toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val FILE = "account_kind.txt"
        const val HEADER = "telbevan-account-kind 1"
    }
}
