package telbevan.app

/**
 * The phone's own screen lock (PIN, pattern, password or a strong biometric), asked for by the
 * privacy lock. It proves only that the phone's owner is present; it opens no key.
 */
interface ScreenLock {
    enum class Availability {
        /** A screen lock is set and can be asked for. */
        AVAILABLE,

        /** The phone could ask, but no screen lock is set. */
        NONE_SET,

        /** The phone cannot ask. */
        UNAVAILABLE,
    }

    fun availability(): Availability

    /** Asks for the screen lock, then raises the callback that matches the outcome. */
    fun prompt(
        title: Int,
        subtitle: Int,
        onPassed: () -> Unit,
        onCancelled: () -> Unit,
        onFailed: (CharSequence) -> Unit,
    )
}
