package telbevan.app.inbox

import telbevan.app.net.Http
import telbevan.app.net.objectList
import telbevan.app.net.optionalString
import telbevan.app.net.requireInt
import telbevan.app.net.requireString

/** The inbox on the API; every call carries the session cookie. */
class HttpInboxApi(private val http: Http = Http()) {
    /**
     * One page. [nextOffset] is -1 after the last page; [unread] is the count left unread once the
     * API has marked this page's entries read.
     */
    class Page(val items: List<InboxItem>, val nextOffset: Int, val unread: Int)

    fun page(session: String, offset: Int): Page {
        val body = http.getJsonWithSession("$INBOX?limit=$PAGE&offset=$offset", session).body
        return Page(
            body.objectList("items").map {
                InboxItem(
                    href = it.requireString("href"),
                    pinnedUntil = (it["pinned_until"] as? Double)?.toLong(),
                    kind = it.requireString("kind"),
                    read = it["read"] == true,
                    actorLabel = it.optionalString("actor_label"),
                    excerpt = it.optionalString("excerpt"),
                )
            },
            // No next offset: that was the last page.
            if (body["next_offset"] == null) -1 else body.requireInt("next_offset"),
            body.requireInt("unread"),
        )
    }

    fun unread(session: String): Int = http.getJsonWithSession("$INBOX/unread", session).body.requireInt("unread")

    companion object {
        const val INBOX = "/inbox"
        const val PAGE = 30
    }
}
