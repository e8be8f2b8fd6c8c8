// A stand-in for the Telbevan API and its Solana JSON-RPC, for the tests and the README's start:
// one local HTTP server on 127.0.0.1 with its state in memory, written from what the app's own
// API classes send and read. It is not the real service.
package telbevan.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.Json
import telbevan.app.net.JsonException
import telbevan.app.net.NetworkConfig
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The API under [apiBase] (`http://127.0.0.1:<port>/v1`), the JSON-RPC at `apiBase + /rpc`.
 *
 * Routes, with the app class that calls each (JSON bodies, snake_case fields):
 * - `POST /sessions/challenge` {address} → {challenge}; `POST /sessions` {address, challenge,
 *   signature (base64), format (the wire name; only the bare format, null, is checked yet)} →
 *   {wallet} and the `telbevan_session` cookie;
 *   `GET /sessions/current` → {address, wallet}, 401 without a live session: `net.PlatformSession`.
 * - `POST /login/password/start`, `/login/password/finish`, `/keyvault/lookup`: `net.TelbevanApi`;
 *   `POST /keyvault/{identity}/password`: `account.HttpAccountApi`. See Accounts.kt.
 * - `POST /rpc`: `chain.SolanaRpc`, see [StubChain].
 * - identity cards on the chain and the rotation cancel's relayer: see [StubCards], [cardRoutes].
 * - data donations: see [StubDonations].
 * - profiles, keys, connected apps, activity, account deletion, groups and the inbox:
 *   `profile`, `you` and `inbox`, see [youRoutes].
 * - the VAPID key and the push subscriptions: `push.PushApi`, see [pushRoutes].
 *
 * Each area adds its routes with [route] from a function in its own file in stubs/, called from
 * the `init` block below.
 */
class StubServer : AutoCloseable {
    /** A refusal: the route answers [status] with `{"error": message}`. */
    class Refused(val status: Int, message: String) : Exception(message)

    /** One request; [params] holds the path's `{name}` segments. */
    class Call(
        val server: StubServer,
        val path: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val body: Map<String, Any?>,
        private val cookies: Map<String, String>,
    ) {
        /** `Set-Cookie` values to answer with. */
        val setCookies = mutableListOf<String>()

        fun string(name: String): String =
            body[name] as? String ?: throw Refused(400, "no string field '$name'")

        /** The caller's live session, or a 401. */
        fun session(): Session =
            cookies[SESSION_COOKIE]?.let { server.sessions[it] } ?: throw Refused(401, "no live session")
    }

    /** A signed-in key; it acts for the wallet of the card the key is on now, or for itself while on none. */
    inner class Session(val address: String) {
        val wallet: String get() = identityOf(address)?.wallet ?: address
    }

    /** An identity card's off-chain record: its members, its username and its password login. */
    class Identity(val address: String, val wallet: String, val members: MutableSet<String>) {
        @Volatile var username: String? = null

        /** The password wrap in the key vault, as the app filed it. */
        @Volatile var envelope: Map<String, Any?>? = null
    }

    private data class Reply(val status: Int, val body: Map<String, Any?>, val cookies: List<String> = emptyList())

    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Map<String, Any?>)

    private val routes = mutableListOf<Route>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val random = SecureRandom()

    val chain = StubChain()
    val cards = StubCards(chain)
    val sessions = ConcurrentHashMap<String, Session>()
    val identities = ConcurrentHashMap<String, Identity>()
    val opaque = OpaqueServer()

    /** OPAQUE records by the address they were registered for (the credential identifier). */
    val passwordRecords = ConcurrentHashMap<String, ByteArray>()
    lateinit var checks: StubChecks
        private set
    lateinit var donations: StubDonations
        private set

    // Logins waiting for their finish (state → identity and OPAQUE state), and unlock tokens.
    internal val logins = ConcurrentHashMap<String, Pair<String, OpaqueServer.Login>>()
    internal val unlockTokens = ConcurrentHashMap<String, String>()
    val you = StubYou()
    val push = StubPush()
    private val challenges = ConcurrentHashMap<String, String>()

    val apiBase: String get() = "http://127.0.0.1:${http.address.port}/v1"
    val platformOrigin: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        sessionRoutes()
        cardRoutes()
        accountRoutes()
        youRoutes()
        pushRoutes()
        route("POST", "/rpc") { call -> chain.rpc(call.body) }
        checks = StubChecks(this)
        donations = StubDonations(this)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/v1/") { exchange -> answer(exchange) }
    }

    fun start(): StubServer = apply { http.start() }

    /** Points the app at this server: a copy of the devnet config with its bases here. */
    fun install() = ActiveNetwork.install(NetworkConfig.DEVNET.copy(apiBase = apiBase, platformOrigin = platformOrigin))

    override fun close() = http.stop(0)

    /** Adds a route; `{name}` segments of [path] match any one segment. */
    fun route(method: String, path: String, handler: (Call) -> Map<String, Any?>) {
        synchronized(routes) { routes += Route(method, path.trim('/').split('/'), handler) }
    }

    fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** The identity [key] is a member of, if any. */
    fun identityOf(key: String): Identity? = identities.values.firstOrNull { key in it.members }

    private fun sessionRoutes() {
        route("POST", "/sessions/challenge") { call ->
            val address = call.string("address")
            val challenge = "Sign in to Telbevan\naddress: $address\nnonce: ${token(16)}"
            challenges[challenge] = address
            mapOf("challenge" to challenge)
        }
        route("POST", "/sessions") { call ->
            val address = call.string("address")
            val challenge = call.string("challenge")
            // A challenge is good for one attempt, and only for the address it was issued to.
            if (challenges.remove(challenge) != address) throw Refused(401, "unknown challenge")
            if (!Keys.verifyText(address, challenge, call.string("signature"), call.body["format"] as? String)) {
                throw Refused(401, "bad signature")
            }
            val session = Session(address)
            val id = token()
            sessions[id] = session
            call.setCookies += "$SESSION_COOKIE=$id; Path=/; HttpOnly"
            mapOf("wallet" to session.wallet)
        }
        route("GET", "/sessions/current") { call ->
            val session = call.session()
            mapOf("address" to session.address, "wallet" to session.wallet)
        }
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body, cookies) = try {
            val path = exchange.requestURI.rawPath.removePrefix("/v1").trim('/').split('/')
            val match = synchronized(routes) {
                routes.firstNotNullOfOrNull { route -> route.takeIf { it.method == exchange.requestMethod }?.let { r -> match(r, path)?.let { r to it } } }
            } ?: throw Refused(404, "no route")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(
                this,
                path.joinToString("/", "/"),
                match.second,
                decode(exchange.requestURI.rawQuery),
                if (text.isBlank()) emptyMap() else Json.parseObject(text),
                exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() },
            )
            Reply(200, match.first.handler(call), call.setCookies)
        } catch (refused: Refused) {
            Reply(refused.status, mapOf("error" to refused.message))
        } catch (bad: JsonException) {
            Reply(400, mapOf("error" to bad.message))
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val bytes = Json.encode(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun match(route: Route, path: List<String>): Map<String, String>? {
        if (route.segments.size != path.size) return null
        val params = HashMap<String, String>()
        for ((want, have) in route.segments.zip(path)) {
            if (want.startsWith('{')) params[want.trim('{', '}')] = URLDecoder.decode(have, "UTF-8")
            else if (want != have) return null
        }
        return params
    }

    private fun decode(query: String?): Map<String, String> =
        query?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.orEmpty()

    companion object {
        const val SESSION_COOKIE = "telbevan_session"
    }
}
