package telbevan.app.you

/** The signed-in person's own profile; no username yet is null, no bio is empty. */
data class OwnProfile(val username: String?, val bio: String)
