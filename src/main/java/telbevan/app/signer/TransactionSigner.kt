package telbevan.app.signer

import telbevan.app.ffi.KeyException
import telbevan.app.ffi.SignerSignature
import java.io.IOException

/**
 * Signs transaction messages for one account.
 */
interface TransactionSigner {
    val address: String

    /** True when a person, not this wallet by itself, had to approve this signature. */
    val hardware: Boolean

    /**
     * Callers must handle both: KeyException from the key, IOException from I/O while signing.
     */
    @Throws(KeyException::class, IOException::class)
    fun signTransactionMessage(message: ByteArray): SignerSignature
}
