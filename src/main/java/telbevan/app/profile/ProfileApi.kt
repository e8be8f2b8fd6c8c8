package telbevan.app.profile

/** The signed-in person's own counts and follow lists; every request carries the session token. */
interface ProfileApi {
    /**
     * HttpProfileApi throws NeedsVerified here when the service answers 403.
     */
    fun me(session: String): ProfileCounts

    fun follows(
        list: FollowListKind,
        limit: Int,
        offset: Int,
        session: String,
    ): FollowPage
}
