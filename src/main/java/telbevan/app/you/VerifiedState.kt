package telbevan.app.you

/** How long a Verified pass still holds, in the unit the verification line shows it in. */
sealed interface VerifiedState {
    data object Lapsed : VerifiedState

    /** Whole days left, at least one. */
    data class Days(val days: Int) : VerifiedState

    /** Under a day left, in hours rounded up, so the last minutes still read as one hour. */
    data class Hours(val hours: Int) : VerifiedState

    companion object {
        private const val HOUR = 3_600L
        private const val DAY = 86_400L

        /** [expiry] and [now] in seconds. */
        fun of(expiry: Long, now: Long): VerifiedState {
            val left = expiry - now
            return when {
                left <= 0 -> Lapsed
                left >= DAY -> Days((left / DAY).toInt())
                else -> Hours(((left + HOUR - 1) / HOUR).toInt())
            }
        }
    }
}
