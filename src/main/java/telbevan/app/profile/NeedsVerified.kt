package telbevan.app.profile

/** Thrown on a 403: a current Verified pass is needed. */
class NeedsVerified(cause: Throwable? = null) :
    Exception("a current Verified pass is needed", cause)
