package telbevan.app.profile

/** Followers follow you; following are those you follow. */
enum class FollowListKind(val path: String) {
    /**
     * Both paths always name the signed-in profile, never another one.
     */
    FOLLOWERS("/profiles/me/followers"),
    FOLLOWING("/profiles/me/following"),
    ;
}
