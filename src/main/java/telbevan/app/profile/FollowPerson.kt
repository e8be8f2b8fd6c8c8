package telbevan.app.profile

/** One row of a follow list. The bio may be empty. */
data class FollowPerson(val username: String, val bio: String)
