package telbevan.app.verify

import telbevan.app.ffi.SigningKey
import telbevan.app.signer.TextSignature
import telbevan.app.signer.TextSigner
import telbevan.app.signer.TransactionSigner

/**
 * An account a check enrols: its [signer], and for an account made with a password, the
 * [password] to register and the software [key] to seal under it.
 */
class NewAccount(
    val signer: TransactionSigner,
    val password: String? = null,
    val key: SigningKey? = null,
)

/** [signer]'s signature over the check's [token], which binds the check to this key. */
fun proof(signer: TextSigner, token: String): TextSignature = signer.signText(token)

/** [key]'s bare signature over the check's [token]. */
fun proof(key: SigningKey, token: String): ByteArray = key.signMessage(token.toByteArray(Charsets.UTF_8))
