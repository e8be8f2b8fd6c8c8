package telbevan.app.verify

/**
 * The Settings donation panel's model: whether donation is on
 * (`available`), the donation counter (`donations`), and the consent
 * parameters shown alongside it.
 */
data class DonationStatus(
    val available: Boolean,
    val donations: Int,
    /** Version of the consent text the donation applies to. */
    val consentVersion: String,
    val maxSessions: Int,
    val intervalDays: Int,
    val retentionMonths: Int,
    /** Erasure-request processing horizon, in days. */
    val erasureDays: Int,
)
