/*
 * Defines the closed set of unlock failures as subclasses of one sealed exception, so a when over
 * them can be exhaustive. Some carry data for the caller: failure counts, lockout times in
 * milliseconds, or the minimum PIN length.
 */
package telbevan.app.vault

/** The ways an unlock can fail, each with a human-readable message. */
sealed class UnlockException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NotSetUp : UnlockException("no key is stored on this phone")

    class AlreadySetUp : UnlockException("this install already holds a key")

    class PinTooShort(val minimum: Int) : UnlockException("a PIN is at least $minimum characters")

    /**
     * lockoutMillis is kept only as a field, because the message shows just the failure count.
     */
    class WrongPin(val failures: Int, val lockoutMillis: Long, cause: Throwable?) :
        UnlockException("wrong PIN ($failures in a row)", cause)

    class LockedOut(val remainingMillis: Long) :
        UnlockException("locked for another ${remainingMillis}ms")

    class BiometricNotEnabled : UnlockException("fingerprint unlock is not on")

    /** A new biometric enrolment invalidated the biometric key. */
    class BiometricInvalidated(cause: Throwable?) :
        UnlockException("a new biometric enrolment invalidated the key", cause)

    class Damaged(message: String, cause: Throwable?) : UnlockException(message, cause)
}
