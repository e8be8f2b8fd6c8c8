package telbevan.app.you

import telbevan.app.net.Http
import telbevan.app.net.objectList
import telbevan.app.net.optionalString
import telbevan.app.net.requireInt
import telbevan.app.net.requireObject
import telbevan.app.net.requireString
import java.net.URLEncoder

/**
 * The API behind the native You tab and the acting menu. Every call carries the session cookie
 * and fails on anything malformed.
 */
class HttpYouApi(private val http: Http = Http()) {
    /** An app the person connected their wallet to; [integration] names the grant to revoke. */
    data class ConnectedApp(val appName: String?, val cardShown: Boolean, val integration: String)

    /** What stands in the way of deleting the account (table to rows), and the words to type. */
    data class DeletionPreview(val blockers: Map<String, Int>, val confirmText: String)

    data class Question(val id: String, val title: String)

    data class Answer(val questionId: String, val questionTitle: String)

    data class Dashboard(val questions: List<Question>, val answers: List<Answer>)

    /** A post; [hill] is the hill it was posted in, null or 0 for none. */
    data class Post(val id: String, val body: String, val hill: Int?)

    data class Group(val name: String?, val address: String)

    fun profile(session: String): OwnProfile {
        val p = get(PROFILE, session).requireObject("profile")
        return OwnProfile(p.optionalString("username"), p.optionalString("bio").orEmpty())
    }

    /** The card's keys the API knows the kind of: key to kind word. */
    fun keyKinds(session: String): Map<String, String> =
        get(KEYS, session).objectList("keys").associate { it.requireString("key") to it.requireString("kind") }

    fun apps(session: String): List<ConnectedApp> =
        get(APPS, session).objectList("integrations").map {
            ConnectedApp(it.optionalString("app_name"), it["card_shown"] == true, it.requireString("integration"))
        }

    fun revokeApp(session: String, integration: String) {
        http.postJsonWithSession("$APPS/${encode(integration)}/revoke", emptyMap(), session)
    }

    fun deletionPreview(session: String): DeletionPreview {
        val body = get(DELETION, session)
        val blockers = body.requireObject("blockers").let { b -> b.keys.associateWith { b.requireInt(it) } }
        return DeletionPreview(blockers, body.requireString("confirm_text"))
    }

    /** Deletes the account; the API checks [typed] against the confirm text itself. */
    fun delete(session: String, typed: String) {
        http.postJsonWithSession(DELETION, mapOf("confirm_text" to typed), session)
    }

    fun dashboard(session: String): Dashboard {
        val body = get(DASHBOARD, session)
        return Dashboard(
            body.objectList("questions").map { Question(it.requireString("id"), it.optionalString("title").orEmpty()) },
            body.objectList("answers").map {
                Answer(it.requireString("question_id"), it.optionalString("question_title").orEmpty())
            },
        )
    }

    fun posts(session: String, username: String): List<Post> =
        get("/profiles/${encode(username)}/posts", session).objectList("posts").map {
            Post(it.requireString("id"), it.optionalString("body").orEmpty(), (it["hill"] as? Double)?.toInt())
        }

    fun seats(session: String): List<JurySeat> =
        get(SEATS, session).objectList("seats").map {
            JurySeat(it.requireString("bucket"), it.requireString("source_type"), it.requireString("task_id"))
        }

    /** The groups the wallet is a member of. */
    fun groups(session: String): List<Group> =
        get(GROUPS, session).objectList("groups").map { Group(it.optionalString("name"), it.requireString("address")) }

    private fun get(path: String, session: String) = http.getJsonWithSession(path, session).body

    private fun encode(segment: String) = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    companion object {
        const val PROFILE = "/profiles/me"
        const val KEYS = "/profiles/me/keys"
        const val APPS = "/integrations"
        const val DELETION = "/account/deletion"
        const val DASHBOARD = "/profiles/me/dashboard"
        const val SEATS = "/jury/seats"
        const val GROUPS = "/groups/mine"
    }
}
