// Part of the stand-in Telbevan API (see StubServer): the people's own data behind the native You
// tab, the follow lists, the acting menu and the inbox, held in memory by wallet. It is not the
// real service.
package telbevan.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the platform knows of its people, which the routes of [youRoutes] read and change. Tests
 * fill it as the platform's own pages would.
 */
class StubYou {
    class App(val wallet: String, val integration: String, val name: String?, val cardShown: Boolean)
    class Question(val id: String, val author: String, val title: String)
    class Answer(val questionId: String, val author: String)
    class Post(val id: String, val author: String, val body: String, val hill: Int?)

    /** A jury seat; a [bucket] other than "submitted" has the juror's stake down. */
    class Seat(val wallet: String, val bucket: String, val sourceType: String, val taskId: String)
    class Group(val address: String, val name: String?, val members: MutableSet<String>)
    class Item(val href: String, val kind: String, val actorLabel: String?, val excerpt: String?, val pinnedUntil: Long?) {
        @Volatile var read = false
    }

    val deleted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val bios = ConcurrentHashMap<String, String>()

    /** Follower wallet to followed wallets. */
    val follows = ConcurrentHashMap<String, MutableSet<String>>()

    /** Key address to the way it signs ("password", "seed", "ledger"), as recorded when it was linked. */
    val keyKinds = ConcurrentHashMap<String, String>()
    val apps = CopyOnWriteArrayList<App>()
    val questions = CopyOnWriteArrayList<Question>()
    val answers = CopyOnWriteArrayList<Answer>()
    val posts = CopyOnWriteArrayList<Post>()
    val seats = CopyOnWriteArrayList<Seat>()
    val groups = ConcurrentHashMap<String, Group>()

    /** Each wallet's inbox, newest first. */
    val inboxes = ConcurrentHashMap<String, CopyOnWriteArrayList<Item>>()

    fun follow(follower: String, followed: String) {
        follows.getOrPut(follower) { ConcurrentHashMap.newKeySet() } += followed
    }

    fun inbox(wallet: String): MutableList<Item> = inboxes.getOrPut(wallet) { CopyOnWriteArrayList() }
}

/** The routes of [StubYou]; every one needs a live session and acts for its wallet. */
fun StubServer.youRoutes() {
    fun StubServer.Call.wallet(): String {
        val wallet = session().wallet
        if (wallet in you.deleted) throw StubServer.Refused(410, "the account is deleted")
        return wallet
    }
    // A current Verified pass: the one the check service landed for the caller's card, unexpired.
    fun StubServer.Call.verified(): String = wallet().also {
        val pass = identityOf(session().address)?.let { card -> chain.accounts[checks.attestationOf(card.address)] }
        val expiry = pass?.let { ByteBuffer.wrap(it.data, 32, 8).order(ByteOrder.LITTLE_ENDIAN).long } ?: 0
        if (expiry <= System.currentTimeMillis() / 1000) throw StubServer.Refused(403, "a Verified pass is needed")
    }
    fun usernameOf(wallet: String) = identities.values.firstOrNull { it.wallet == wallet }?.username
    fun profileRow(wallet: String) = mapOf("username" to usernameOf(wallet), "bio" to you.bios[wallet].orEmpty())
    fun StubServer.Call.page(): Pair<Int, Int> {
        val limit = query["limit"]?.toIntOrNull()?.takeIf { it in 1..100 } ?: throw StubServer.Refused(400, "limit")
        val offset = query["offset"]?.toIntOrNull()?.takeIf { it >= 0 } ?: throw StubServer.Refused(400, "offset")
        return limit to offset
    }
    fun followers(wallet: String) = you.follows.filterValues { wallet in it }.keys.sorted()
    fun following(wallet: String) = you.follows[wallet].orEmpty().sorted()
    fun follows(call: StubServer.Call, people: List<String>): Map<String, Any?> {
        val (limit, offset) = call.page()
        val rows = people.drop(offset).take(limit)
        return mapOf("profiles" to rows.map(::profileRow), "next_offset" to offset + rows.size)
    }
    fun blockers(wallet: String) = mapOf(
        "jury_seats" to you.seats.count { it.wallet == wallet && it.bucket != "submitted" },
        "group_members" to you.groups.values.count { wallet in it.members && it.members.size > 1 },
    ).filterValues { it > 0 }
    fun confirmText(wallet: String) = "delete ${usernameOf(wallet) ?: wallet}"

    route("GET", "/profiles/me") { call ->
        val wallet = call.verified()
        mapOf("profile" to profileRow(wallet) + mapOf("followers" to followers(wallet).size, "following" to following(wallet).size))
    }
    route("GET", "/profiles/me/followers") { call -> follows(call, followers(call.verified())) }
    route("GET", "/profiles/me/following") { call -> follows(call, following(call.verified())) }
    route("GET", "/profiles/me/keys") { call ->
        val members = identityOf(call.session().address)?.members.orEmpty()
        mapOf("keys" to members.mapNotNull { key -> you.keyKinds[key]?.let { mapOf("key" to key, "kind" to it) } })
    }
    route("GET", "/profiles/me/dashboard") { call ->
        val wallet = call.wallet()
        mapOf(
            "questions" to you.questions.filter { it.author == wallet }.map { mapOf("id" to it.id, "title" to it.title) },
            "answers" to you.answers.filter { it.author == wallet }.map { a ->
                mapOf("question_id" to a.questionId, "question_title" to you.questions.firstOrNull { it.id == a.questionId }?.title)
            },
        )
    }
    route("GET", "/profiles/{username}/posts") { call ->
        call.wallet()
        val author = identities.values.firstOrNull { it.username == call.params["username"] }?.wallet ?: throw StubServer.Refused(404, "no such profile")
        mapOf("posts" to you.posts.filter { it.author == author }.map { mapOf("id" to it.id, "body" to it.body, "hill" to it.hill) })
    }
    route("GET", "/jury/seats") { call ->
        val wallet = call.wallet()
        mapOf("seats" to you.seats.filter { it.wallet == wallet }.map { mapOf("bucket" to it.bucket, "source_type" to it.sourceType, "task_id" to it.taskId) })
    }
    route("GET", "/groups/mine") { call ->
        val wallet = call.verified()
        mapOf("groups" to you.groups.values.filter { wallet in it.members }.sortedBy { it.address }.map { mapOf("name" to it.name, "address" to it.address) })
    }
    route("GET", "/integrations") { call ->
        val wallet = call.wallet()
        mapOf("integrations" to you.apps.filter { it.wallet == wallet }.map { mapOf("integration" to it.integration, "app_name" to it.name, "card_shown" to it.cardShown) })
    }
    route("POST", "/integrations/{integration}/revoke") { call ->
        val wallet = call.wallet()
        if (!you.apps.removeIf { it.wallet == wallet && it.integration == call.params["integration"] }) throw StubServer.Refused(404, "no such integration")
        emptyMap()
    }
    route("GET", "/account/deletion") { call ->
        val wallet = call.wallet()
        mapOf("blockers" to blockers(wallet), "confirm_text" to confirmText(wallet))
    }
    route("POST", "/account/deletion") { call ->
        val wallet = call.wallet()
        if (blockers(wallet).isNotEmpty()) throw StubServer.Refused(409, "the account still has commitments")
        if (call.string("confirm_text") != confirmText(wallet)) throw StubServer.Refused(400, "the confirmation does not match")
        you.deleted += wallet
        emptyMap()
    }
    route("GET", "/inbox") { call ->
        val inbox = you.inbox(call.wallet())
        val (limit, offset) = call.page()
        val items = inbox.drop(offset).take(limit)
        val rows = items.map { mapOf("href" to it.href, "kind" to it.kind, "read" to it.read, "actor_label" to it.actorLabel, "excerpt" to it.excerpt, "pinned_until" to it.pinnedUntil) }
        // Entries count as read once they have been served.
        items.forEach { it.read = true }
        val next = offset + items.size
        mapOf("items" to rows, "next_offset" to next.takeIf { it < inbox.size }, "unread" to inbox.count { !it.read })
    }
    route("GET", "/inbox/unread") { call -> mapOf("unread" to you.inbox(call.wallet()).count { !it.read }) }
}
