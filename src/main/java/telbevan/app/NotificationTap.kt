package telbevan.app

/** Where a tapped notification asks the app to go. */
sealed class NotificationTarget {
    /** The native You tab. */
    data object You : NotificationTarget()

    /** A platform page, by its path. */
    data class Path(val path: String) : NotificationTarget()
}

/**
 * The last notification tap, held from the moment it is made until the activity takes it, which
 * may be before or after the activity exists.
 */
object NotificationTap {
    @Volatile
    private var pending: NotificationTarget? = null

    /** Holds [target] for the activity; a later tap replaces an untaken one. */
    fun offer(target: NotificationTarget) {
        pending = target
    }

    /** The held tap, once; null when there is none. */
    @Synchronized
    fun take(): NotificationTarget? = pending.also { pending = null }
}
