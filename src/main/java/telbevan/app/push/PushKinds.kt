/*
 * Looks up a notification kind in a fixed table of string resource ids, falling back to one shared
 * id for any kind missing from the table; PushNotifier calls it to title each push, so the same
 * kind always gets the same title.
 */
package telbevan.app.push

import androidx.annotation.StringRes
import telbevan.app.R

/** The title of a notification kind, as the API names kinds in pushes and inbox entries. */
object PushKinds {
    /**
     * Keys must match the API's kind names exactly, since the lookup is a case-sensitive map get:
     * "reply" gets kind_reply, but "Reply" misses and falls back to kind_unknown. A new kind the
     * server sends needs its pair here and its string resource, or it shows the unknown title.
     */
    private val titles = mapOf(
        "accepted" to R.string.kind_accepted,
        "appealed" to R.string.kind_appealed,
        "audit_opened" to R.string.kind_audit_opened,
        "audit_resolved" to R.string.kind_audit_resolved,
        "decision_due" to R.string.kind_decision_due,
        "expired" to R.string.kind_expired,
        "follow" to R.string.kind_follow,
        "follower" to R.string.kind_follower,
        "group_invited" to R.string.kind_group_invited,
        "jury_verdict" to R.string.kind_jury_verdict,
        "listed" to R.string.kind_listed,
        "mention" to R.string.kind_mention,
        "mute_count" to R.string.kind_mute_count,
        "quote" to R.string.kind_quote,
        "rejected" to R.string.kind_rejected,
        "reply" to R.string.kind_reply,
        "requeued" to R.string.kind_requeued,
        "rotation_pending" to R.string.kind_rotation_pending,
        "ruling_final" to R.string.kind_ruling_final,
        "security_accepted" to R.string.kind_security_accepted,
        "security_rejected" to R.string.kind_security_rejected,
        "security_reviewed" to R.string.kind_security_reviewed,
        "settled" to R.string.kind_settled,
        "submitted" to R.string.kind_submitted,
        "tick" to R.string.kind_tick,
    )

    /** A kind this app does not know yet still gets a title. */
    @StringRes
    fun title(kind: String): Int = titles[kind] ?: R.string.kind_unknown
}
