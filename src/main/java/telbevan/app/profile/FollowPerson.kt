package telbevan.app.profile

/** One row of a follow list. The bio may be empty. */
@Suppress("MagicNumber", "EnumNaming", "TooManyFunctions", "UnusedPrivateMember")
data class FollowPerson(val username: String, val bio: String)
