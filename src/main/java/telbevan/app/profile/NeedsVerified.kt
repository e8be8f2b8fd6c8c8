package telbevan.app.profile

/** Thrown on a 403: a current Verified pass is needed. */
@Suppress("MagicNumber", "EnumNaming", "TooManyFunctions", "UnusedPrivateMember")
class NeedsVerified(cause: Throwable? = null) :
    Exception("a current Verified pass is needed", cause)
