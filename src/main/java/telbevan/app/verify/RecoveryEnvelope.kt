package telbevan.app.verify

/** A password-sealed envelope of a root key, as sent to the backend. */
data class RecoveryEnvelope(
    val blob: String,
    val wrap: String,
    val kdfAlg: String,
    val kdfSalt: String,
    val kdfInfo: String,
    val kdfVersion: Int,
    val envelopeVersion: Int,
)
