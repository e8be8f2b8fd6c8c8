package telbevan.app.verify

/**
 * The outcome of completing an enrolment: the attestation transaction, the
 * wallet and identity addresses, and the session cookie when one was issued.
 */
data class EnrolledPass(
    val attestationTx: String,
    val walletAddress: String,
    val identityAddress: String,
    val sessionCookie: String? = null,
)
