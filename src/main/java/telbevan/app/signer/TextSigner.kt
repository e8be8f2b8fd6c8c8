package telbevan.app.signer

/**
 * Text signing only. AccountSigner joins this with TransactionSigner.
 */
interface TextSigner {
    val address: String

    /** True when a person, not this wallet by itself, had to approve this signature. */
    val hardware: Boolean

    /** Signs [text] as UTF-8 bytes. */
    fun signText(text: String): TextSignature
}
