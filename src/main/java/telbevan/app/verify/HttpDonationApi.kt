/*
 * Sends each DonationApi call to the /donations endpoint with the caller's session cookie. status
 * reads one JSON body into a DonationStatus, donate and retract post the check id under
 * session_id, and deleteAll sends a DELETE and turns its erasure_days into a Note.
 */
package telbevan.app.verify

import telbevan.app.net.Http
import telbevan.app.net.requireInt
import telbevan.app.net.requireString

/** [DonationApi] over the Telbevan API's JSON. */
class HttpDonationApi(private val http: Http = Http()) : DonationApi {

    override fun status(session: String): DonationStatus {
        val body = http.getJsonWithSession(DONATIONS_PATH, session).body
        // available is true only when the body holds the boolean true; a missing or any other
        // value reads as false.
        return DonationStatus(
            body["available"] == true,
            body.requireInt("donations"),
            body.requireString("consent_version"),
            body.requireInt("max_sessions"),
            body.requireInt("interval_days"),
            body.requireInt("retention_months"),
            body.requireInt("erasure_days"),
        )
    }

    override fun donate(checkId: String, consentVersion: String, attributes: DonationAttributes?, session: String) {
        http.postJsonWithSession(
            DONATIONS_PATH,
            mapOf(
                "session_id" to checkId,
                "consent_version" to consentVersion,
                "tone" to attributes?.tone,
                "age_band" to attributes?.ageBand,
            ),
            session,
        )
    }

    override fun retract(checkId: String, session: String) {
        http.postJsonWithSession("$DONATIONS_PATH/retract", mapOf("session_id" to checkId), session)
    }

    override fun deleteAll(session: String): DonationSettings.Note {
        val days = http.call("DELETE", DONATIONS_PATH, null, session).body.requireInt("erasure_days")
        // Zero days means already erased; 30 gives Pending(30).
        return if (days == 0) DonationSettings.Note.Erased else DonationSettings.Note.Pending(days)
    }

    companion object {
        const val DONATIONS_PATH = "/donations"
    }
}
