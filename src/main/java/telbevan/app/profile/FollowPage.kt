package telbevan.app.profile

/** One page, plus where to ask for the next. [rawCount] counts the rows as sent, also those dropped for having no username. */
data class FollowPage(val people: List<FollowPerson>, val nextOffset: Int, val rawCount: Int)
