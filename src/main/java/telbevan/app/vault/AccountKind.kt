package telbevan.app.vault

/**
 * Which way this account signs.
 */
enum class AccountKind(internal val word: String) {
    /** A software key opened with a password. */
    PASSWORD("password"),

    /** A software key opened with a seed. */
    SEED("seed"),

    /** A hardware wallet signs. */
    LEDGER("ledger"),

    /** No kind record exists, or it could not be read. */
    UNKNOWN("unknown"),
}
