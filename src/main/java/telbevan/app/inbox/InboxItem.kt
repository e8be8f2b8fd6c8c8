package telbevan.app.inbox

/**
 * One inbox entry. [href] is the platform path it opens; [kind] is the push kind that titles it;
 * [pinnedUntil] (seconds) marks an entry held at the top, such as a pending rotation.
 */
data class InboxItem(
    val href: String,
    val pinnedUntil: Long?,
    val kind: String,
    val read: Boolean,
    val actorLabel: String?,
    val excerpt: String?,
)
