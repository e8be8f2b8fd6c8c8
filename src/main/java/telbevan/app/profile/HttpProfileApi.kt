/*
 * Fetches the signed-in person's follow counts and pages of their follow lists over Http, passing
 * the session token on each request, and turns the JSON bodies into FollowPage and ProfileCounts.
 * follows checks the page bounds, then builds the query from the list kind's path. It keeps only
 * rows that have a username, but still counts every row. me maps a 403 rejection to NeedsVerified
 * and fails with JsonException on a negative count.
 */
package telbevan.app.profile

import telbevan.app.net.ApiException
import telbevan.app.net.Http
import telbevan.app.net.JsonException
import telbevan.app.net.optionalString
import telbevan.app.net.requireInt
import telbevan.app.net.requireObject

/**
 * Calls the service and reads what comes back, failing on anything malformed.
 */
class HttpProfileApi(
    private val http: Http = Http(),
) : ProfileApi {
    // A page is never asked for with more than MAX_LIMIT rows.
    override fun follows(
        list: FollowListKind,
        limit: Int,
        offset: Int,
        session: String,
    ): FollowPage {
        // Bad bounds throw IllegalArgumentException before any request is sent, for example limit
        // 0, limit 101 or offset -1.
        require(limit in 1..MAX_LIMIT && offset >= 0) { "not a page" }
        val root =
            http
                .getJsonWithSession("${list.path}?limit=$limit&offset=$offset", session)
                .body
        // An empty list gives an empty page.
        val rows = list(root, "profiles")
        // With 10 rows where 2 lack a username, people has 8 entries and rawCount is 10. A missing
        // bio becomes an empty string.
        return FollowPage(
            people =
                rows.mapNotNull { row ->
                    row.optionalString("username")?.let { username ->
                        FollowPerson(username = username, bio = row.optionalString("bio").orEmpty())
                    }
                },
            nextOffset = root.requireInt("next_offset"),
            rawCount = rows.size,
        )
    }

    override fun me(session: String): ProfileCounts {
        val body =
            try {
                http.getJsonWithSession(ME, session).body
            } catch (refused: ApiException.Rejected) {
                // The original rejection is kept as the cause.
                if (refused.status == FORBIDDEN) throw NeedsVerified(refused) else throw refused
            }
        val p = body.requireObject("profile")
        // Unlike the two counts, a missing username is allowed and stays null.
        val username = p.optionalString("username")
        val followers = p.requireInt("followers")
        notNegative(followers)
        val following = p.requireInt("following")
        notNegative(following)
        return ProfileCounts(
            username = username,
            followers = followers,
            following = following,
        )
    }

    /**
     * Throws JsonException if the key is absent or is not a list. It also throws if any element,
     * null included, is not an object.
     */
    private fun list(
        map: Map<String, Any?>,
        name: String,
    ): List<Map<String, Any?>> =
        (map[name] as? List<*>)?.map { it as? Map<String, Any?> ?: throw JsonException("'$name' holds something that is not an object") }
            ?: throw JsonException("the response has no list '$name'")

    private fun notNegative(n: Int) {
        if (n < 0) throw JsonException("a negative count")
    }

    companion object {
        const val ME = "/profiles/me"
        private const val FORBIDDEN = 403
        const val MAX_LIMIT = 100
    }
}
