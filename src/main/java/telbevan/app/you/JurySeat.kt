package telbevan.app.you

/** A jury seat held: [bucket] is "submitted" once the vote is in, otherwise the stake is down. */
data class JurySeat(val bucket: String, val sourceType: String, val taskId: String)
