package telbevan.app.vault

/**
 * The counter a wrong entry feeds.
 *
 * The rules live in [Backoff]; this holds only what has to survive a restart.
 */
class AttemptLog(
    /** Wrong entries since the last correct one. */
    val failures: Int,
    /** When the lockout ends, or zero. */
    val lockedUntilMillis: Long,
    /** When this was written, so a clock moved backwards can be recognised. */
    val recordedAtMillis: Long,
) {
    /**
     * Compares all three fields, recordedAtMillis included, although toString leaves it out.
     */
    override fun equals(other: Any?): Boolean =
        other is AttemptLog &&
            failures == other.failures &&
            lockedUntilMillis == other.lockedUntilMillis &&
            recordedAtMillis == other.recordedAtMillis

    override fun hashCode(): Int =
        (failures * 31 + lockedUntilMillis.hashCode()) * 31 + recordedAtMillis.hashCode()

    override fun toString(): String = "AttemptLog(failures=$failures, until=$lockedUntilMillis)"

    companion object {
        /**
         * No failures and no lockout, stamped with now so that a later backwards clock is measured
         * from here.
         */
        fun clean(now: Long) = AttemptLog(0, 0, now)
    }
}
