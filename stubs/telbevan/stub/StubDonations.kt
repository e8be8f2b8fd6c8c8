// Part of the stand-in Telbevan API (see StubServer): data donations of passed checks' pictures,
// kept in memory per identity card (per key, for a key with no card).
package telbevan.stub

import telbevan.app.verify.DonationAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes (`app.verify.HttpDonationApi`), each with a session:
 * - `GET /donations` → {available, donations, consent_version, max_sessions, interval_days,
 *   retention_months, erasure_days}; available while the card gave fewer than max_sessions
 *   donations within interval_days;
 * - `POST /donations` {session_id, consent_version, tone, age_band} → {}: 426 unless the terms are
 *   the ones in force, 403 for a check run for another card, 400 for attributes out of range, 410
 *   once the check's pictures are let go (donated or retracted);
 * - `POST /donations/retract` {session_id} → {}: the check's pictures are let go;
 * - `DELETE /donations` → {erasure_days}: 0 when all were still in intake and are erased at once,
 *   else the days until the data set that holds them is rebuilt without them.
 */
class StubDonations(private val server: StubServer) {
    class Donation(val check: String, val at: Long, val tone: Int?, val ageBand: String?)

    /** Donations by the card (or key) that gave them. */
    val given = ConcurrentHashMap<String, MutableList<Donation>>()
    /** Checks whose pictures are no longer held. */
    val letGo: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The version of the donation terms in force. */
    @Volatile var consentVersion = "1"

    init {
        server.route("GET", "/donations") { call ->
            val mine = given[owner(call.session().address)].orEmpty()
            val recent = mine.count { it.at > System.currentTimeMillis() - INTERVAL_DAYS * DAY_MS }
            mapOf(
                "available" to (recent < MAX_SESSIONS), "donations" to mine.size, "consent_version" to consentVersion,
                "max_sessions" to MAX_SESSIONS, "interval_days" to INTERVAL_DAYS, "retention_months" to RETENTION_MONTHS,
                "erasure_days" to ERASURE_DAYS,
            )
        }
        server.route("POST", "/donations") { call ->
            if (call.body["consent_version"] != consentVersion) throw StubServer.Refused(426, "the terms changed")
            val (check, card) = ownCheck(call)
            val tone = (call.body["tone"] as? Double)?.toInt()
            val band = call.body["age_band"] as? String
            if (tone != null && tone !in 1..10 || band != null && band !in DonationAttributes.AGE_BANDS) {
                throw StubServer.Refused(400, "attributes out of range")
            }
            if (!letGo.add(check)) throw StubServer.Refused(410, "the check's pictures are no longer kept")
            given.getOrPut(card) { CopyOnWriteArrayList() } += Donation(check, System.currentTimeMillis(), tone, band)
            emptyMap()
        }
        server.route("POST", "/donations/retract") { call ->
            letGo += ownCheck(call).first
            emptyMap()
        }
        server.route("DELETE", "/donations") { call ->
            val gone = given.remove(owner(call.session().address)).orEmpty()
            val inIntake = gone.all { it.at > System.currentTimeMillis() - DAY_MS }
            mapOf("erasure_days" to if (inIntake) 0 else ERASURE_DAYS)
        }
    }

    /** The card a key belongs to, or the key itself when it holds none. */
    private fun owner(key: String) = server.identityOf(key)?.address ?: key

    /** The passed check [call] names and the caller's card, once the check is found to be that card's. */
    private fun ownCheck(call: StubServer.Call): Pair<String, String> {
        val id = call.string("session_id")
        val card = owner(call.session().address)
        val check = server.checks.checks[id]?.takeIf { it.token != null } ?: throw StubServer.Refused(404, "no passed check")
        if ((check.identity ?: check.address?.let(::owner)) != card) throw StubServer.Refused(403, "another card's check")
        return id to card
    }

    private companion object {
        const val MAX_SESSIONS = 3
        const val INTERVAL_DAYS = 30
        const val RETENTION_MONTHS = 12
        const val ERASURE_DAYS = 30
        const val DAY_MS = 24 * 3600 * 1000L
    }
}
