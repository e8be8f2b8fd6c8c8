package telbevan.app.net

import telbevan.app.signer.TextSigner
import java.util.Base64

/**
 * The app's own session with the API, the one the platform's pages are handed too. A session is
 * minted by signing the API's challenge with the account's key; the API answers with its session
 * cookie. Blocking calls: run them off the main thread.
 */
class PlatformSession(private val http: Http = Http()) {
    /** [cookie] is the `name=value` pair; [wallet] the wallet it acts for; [signer] the key's address. */
    class Session(val cookie: String, val wallet: String, val signer: String)

    /** Told of every newly minted session, on the thread that minted it. */
    var onSession: ((Session) -> Unit)? = null

    @Volatile
    var current: Session? = null
        private set

    /** Mints a session for [signer] and makes it [current]. */
    fun forSigner(signer: TextSigner): Session {
        val address = signer.address
        val challenge = http.postJson(CHALLENGE_PATH, mapOf("address" to address)).requireString("challenge")
        val signed = signer.signText(challenge)
        val answer = http.call(
            "POST",
            SESSIONS_PATH,
            mapOf(
                "address" to address,
                "challenge" to challenge,
                "signature" to Base64.getEncoder().encodeToString(signed.signature),
                "format" to signed.format.wire,
            ),
            null,
        )
        val setCookie = answer.setCookies.firstOrNull() ?: throw JsonException("the API set no session cookie")
        SessionCookieScope.seen(setCookie)
        val session = Session(setCookie.substringBefore(';').trim(), answer.body.requireString("wallet"), address)
        current = session
        onSession?.invoke(session)
        return session
    }

    /** Whether the API still takes [session]: false on a 401, null when it could not be asked. */
    fun alive(session: Session): Boolean? = try {
        http.getJsonWithSession(CURRENT_PATH, session.cookie)
        true
    } catch (refused: ApiException.Rejected) {
        if (refused.status == UNAUTHORIZED) false else null
    } catch (_: Exception) {
        null
    }

    /** Forgets [session], unless another has taken its place meanwhile. */
    fun drop(session: Session) {
        if (current === session) current = null
    }

    fun clear() {
        current = null
    }

    /**
     * Runs [block] with the cookie of [key]'s session, minting one when none is held. A held
     * session the API refuses with a 401 is dropped and [block] runs once more with a new one;
     * every other failure passes through.
     */
    fun <T> signedIn(key: TextSigner, block: (session: String) -> T): T {
        val held = current?.takeIf { it.signer == key.address }
        if (held != null) {
            try {
                return block(held.cookie)
            } catch (refused: ApiException.Rejected) {
                if (refused.status != UNAUTHORIZED) throw refused
                drop(held)
            }
        }
        return block(forSigner(key).cookie)
    }

    companion object {
        const val CHALLENGE_PATH = "/sessions/challenge"
        const val SESSIONS_PATH = "/sessions"
        const val CURRENT_PATH = "/sessions/current"
        private const val UNAUTHORIZED = 401
    }
}
