package telbevan.app.vault

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * How long a wrong entry keeps the vault locked.
 *
 * The first [FREE_ATTEMPTS] wrong entries cost nothing; after that the lockout escalates along a
 * fixed schedule up to a ceiling.
 */
object Backoff {
    /** Wrong entries before a lockout ever applies. */
    const val FREE_ATTEMPTS = 4

    private val ESCALATION_MILLIS = longArrayOf(
        30.seconds.inWholeMilliseconds,
        1.minutes.inWholeMilliseconds,
        5.minutes.inWholeMilliseconds,
        15.minutes.inWholeMilliseconds,
        1.hours.inWholeMilliseconds,
        1.days.inWholeMilliseconds,
    )

    /** The lockout the [failures]-th wrong entry earns, in milliseconds. Zero while it is still free. */
    fun lockoutAfter(failures: Int): Long {
        // Zero and negative counts also cost nothing.
        if (failures <= FREE_ATTEMPTS) return 0
        // Example: 5 failures gives index 0, 30 seconds. 10 or more gives index 5, one day, the
        // ceiling.
        return ESCALATION_MILLIS[(failures - FREE_ATTEMPTS - 1).coerceAtMost(ESCALATION_MILLIS.lastIndex)]
    }

    /**
     * Milliseconds left on [log] at [now].
     *
     * A clock that has gone backwards extends nothing: the remaining time is then measured from
     * when the log was recorded.
     */
    fun remainingLockMillis(log: AttemptLog, now: Long): Long {
        // Zero or less means no lockout was set.
        if (log.lockedUntilMillis <= 0) return 0
        // Example: locked until 1,000, recorded at 400, now 100. That leaves 600, the full span
        // the log was written with.
        val remaining = if (now < log.recordedAtMillis) {
            log.lockedUntilMillis - log.recordedAtMillis
        } else {
            log.lockedUntilMillis - now
        }
        // A lockout that has already passed comes out negative and is reported as zero.
        return remaining.coerceAtLeast(0)
    }
}
