package telbevan.app.profile

/** Follower/following counts for the signed-in account. */
data class ProfileCounts(
    /** Username; null when unknown. */
    val username: String?,
    val followers: Int,
    val following: Int,
)
