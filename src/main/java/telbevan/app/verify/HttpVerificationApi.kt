/*
 * Turns each VerificationApi call into a JSON request under the paths in the companion object and
 * reads the answer back into the check's types. A capture runs as startCheck for a session id,
 * then send for each frame, which returns the parsed ServerMessages, then finish for the
 * CheckResult. Byte arrays travel as base64 strings. Enum names from the wire are matched
 * case-insensitively by enumOf, so an unknown name, message type or result throws JsonException
 * rather than being dropped.
 */
package telbevan.app.verify

import telbevan.app.net.ApiException
import telbevan.app.net.Http
import telbevan.app.net.JsonException
import telbevan.app.net.objectList
import telbevan.app.net.optionalString
import telbevan.app.net.requireInt
import telbevan.app.net.requireString
import telbevan.app.signer.TextSignature
import java.net.URLEncoder
import java.util.Base64

/** [VerificationApi] over the Telbevan API's JSON. */
class HttpVerificationApi(private val http: Http = Http()) : VerificationApi {

    override fun startCheck(
        purpose: Purpose,
        address: String?,
        identity: String?,
        username: String?,
        handoff: String?,
    ): CheckSession {
        // The purpose goes as its lowercased name, so CANCEL_ROTATION is sent as
        // "cancel_rotation"; absent arguments are passed as null map entries.
        val body = http.postJson(
            CHECKS_PATH,
            mapOf(
                "purpose" to purpose.name.lowercase(),
                "address" to address,
                "identity" to identity,
                "username" to username,
                "handoff" to handoff,
            ),
        )
        // starts_in_ms is read as an Int and widened to Long.
        return CheckSession(body.requireString("session_id"), body.requireInt("starts_in_ms").toLong())
    }

    /**
     * Only the luminance plane is sent, base64-encoded, with its size and rotation; the frame's
     * timestamp is not sent, and sound goes as null when the caller has none.
     */
    override fun send(sessionId: String, frame: Frame, sound: Float?): List<ServerMessage> =
        http.postJson(
            "$CHECKS_PATH/$sessionId/frames",
            mapOf(
                "frame" to encode(frame.luma),
                "width" to frame.width,
                "height" to frame.height,
                "rotation" to frame.rotation,
                "sound" to sound?.toDouble(),
            ),
        ).objectList("messages").map(::message)

    override fun finish(sessionId: String): CheckResult {
        val body = http.postJson("$CHECKS_PATH/$sessionId/finish", emptyMap())
        // neutral counts only when it is the boolean true, and advice is parsed only when it is a
        // JSON object; otherwise the failure carries null advice.
        return when (val result = body.requireString("result")) {
            "passed" -> CheckResult.Passed(body.requireString("token"))
            "failed" -> CheckResult.Failed(
                body["neutral"] == true,
                (body["advice"] as? Map<String, Any?>)?.let(::advice),
                body.requireInt("attempts"),
                body.requireInt("settle_ms").toLong(),
            )
            "one_more" -> CheckResult.OneMore(body.requireInt("captures"), body.requireInt("needed"))
            "out_of_tries" -> CheckResult.OutOfTries
            "try_later" -> CheckResult.TryLater
            else -> throw JsonException("unknown check result '$result'")
        }
    }

    override fun identityFor(username: String): String? = try {
        // The username is URL-encoded so it stays one path segment, e.g. "a b" becomes "a+b"; only
        // a 404 means no such username, and any other rejection propagates.
        http.getJson("$USERNAMES_PATH/${URLEncoder.encode(username, "UTF-8")}").requireString("identity")
    } catch (e: ApiException.Rejected) {
        if (e.status == NOT_FOUND) null else throw e
    }

    override fun handoff(token: String): HandoffPurpose {
        val body = http.getJson("$HANDOFFS_PATH/$token")
        return HandoffPurpose(
            enumOf(body.requireString("purpose")),
            body.optionalString("target_username"),
            body.optionalString("target_identity"),
        )
    }

    /**
     * The request is sent as base64 and the response is decoded with the package-level decode.
     */
    override fun passwordEnrolStart(request: ByteArray, address: String): ByteArray =
        decode(http.postJson("$PASSWORD_PATH/start", mapOf("address" to address, "request" to encode(request)))
            .requireString("response"))

    override fun passwordEnrolFinish(upload: ByteArray, address: String, signature: ByteArray, enrolmentToken: String) {
        http.postJson(
            "$PASSWORD_PATH/finish",
            mapOf(
                "address" to address,
                "upload" to encode(upload),
                "signature" to encode(signature),
                "enrolment_token" to enrolmentToken,
            ),
        )
    }

    override fun enrolComplete(
        enrolmentToken: String,
        birth: String,
        signature: ByteArray,
        format: TextSignature.Format,
    ): EnrolledPass {
        // This call passes a null session; a 409 becomes CheckRefused, since that face already
        // holds a card, and other rejections are rethrown.
        val answer = try {
            http.call(
                "POST",
                ENROL_PATH,
                mapOf(
                    "enrolment_token" to enrolmentToken,
                    "birth" to birth,
                    "signature" to encode(signature),
                    "format" to format.wire,
                ),
                null,
            )
        } catch (e: ApiException.Rejected) {
            if (e.status == CONFLICT) throw CheckRefused("this face already holds a card")
            throw e
        }
        // The cookie is the first Set-Cookie value cut before its first ';', so "sid=abc; Path=/"
        // gives "sid=abc"; with no cookie set it is null.
        return EnrolledPass(
            answer.body.requireString("attestation_tx"),
            answer.body.requireString("wallet_address"),
            answer.body.requireString("identity_address"),
            answer.setCookies.firstOrNull()?.substringBefore(';')?.trim(),
        )
    }

    override fun cosign(sessionId: String, session: String): Cosigned {
        val answer = http.postJsonWithSession(RENEW_PATH, mapOf("session_id" to sessionId), session)
        // The API sets a new cookie when it renews the session; otherwise the old one stands.
        val cookie = answer.setCookies.firstOrNull()?.substringBefore(';')?.trim() ?: session
        return Cosigned(answer.body.requireString("attestation_tx"), cookie)
    }

    override fun recover(
        enrolmentToken: String,
        root: String,
        proof: ByteArray,
        identity: String,
        envelope: RecoveryEnvelope,
    ): Recovered {
        // The envelope goes as a nested object whose keys are the snake_case names of its fields.
        val body = http.postJson(
            RECOVER_PATH,
            mapOf(
                "enrolment_token" to enrolmentToken,
                "root" to root,
                "proof" to encode(proof),
                "identity" to identity,
                "envelope" to mapOf(
                    "blob" to envelope.blob,
                    "wrap" to envelope.wrap,
                    "kdf_alg" to envelope.kdfAlg,
                    "kdf_salt" to envelope.kdfSalt,
                    "kdf_info" to envelope.kdfInfo,
                    "kdf_version" to envelope.kdfVersion,
                    "envelope_version" to envelope.envelopeVersion,
                ),
            ),
        )
        return Recovered(body.requireString("identity_address"), body.requireString("rotation_tx"))
    }

    /**
     * Only the identity is posted; the answer's signature string is returned as it is.
     */
    override fun finalizeRecovery(identity: String): String =
        http.postJson("$RECOVER_PATH/finalize", mapOf("identity" to identity)).requireString("signature")

    /**
     * face is true only for a literal true; hand stays null when it is absent or not a boolean,
     * which keeps unknown apart from false.
     */
    private fun message(m: Map<String, Any?>): ServerMessage = when (val type = m.requireString("type")) {
        "prompt" -> ServerMessage.Prompt(enumOf(m.requireString("gesture")), m.requireInt("window_ms"))
        "accepted" -> ServerMessage.Accepted
        "seen" -> ServerMessage.Seen(enumOf(m.requireString("hint")), m["face"] == true, m["hand"] as? Boolean)
        "step" -> ServerMessage.Step(enumOf(m.requireString("phase")))
        "flash" -> ServerMessage.Flash(m.requireInt("rgb"), m.requireInt("in_ms"))
        "done" -> ServerMessage.Done
        else -> throw JsonException("unknown message '$type'")
    }

    /**
     * A quality field wins outright. Otherwise the advice is about a gesture: asked is required,
     * and seen maps "no_hand" to NoHand and any other name to a Sign, e.g. "fist" to Sign(FIST).
     */
    private fun advice(a: Map<String, Any?>): ResultHint {
        a.optionalString("quality")?.let { return ResultHint.Quality(enumOf(it)) }
        val seen = when (val s = a.optionalString("seen")) {
            null -> null
            "no_hand" -> ResultHint.Seen.NoHand
            else -> ResultHint.Seen.Sign(enumOf(s))
        }
        return ResultHint.Gesture(enumOf(a.requireString("asked")), seen)
    }

    /**
     * Matches by name ignoring case, so "open_palm" gives OPEN_PALM; the error message names the
     * enum type.
     */
    private inline fun <reified E : Enum<E>> enumOf(wire: String): E =
        enumValues<E>().firstOrNull { it.name.equals(wire, ignoreCase = true) }
            ?: throw JsonException("unknown ${E::class.java.simpleName} '$wire'")

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        const val CHECKS_PATH = "/verify/checks"
        const val HANDOFFS_PATH = "/verify/handoffs"
        const val PASSWORD_PATH = "/verify/password"
        const val ENROL_PATH = "/verify/enrol"
        const val RENEW_PATH = "/verify/renew"
        const val RECOVER_PATH = "/verify/recover"
        const val USERNAMES_PATH = "/usernames"
        private const val NOT_FOUND = 404
        private const val CONFLICT = 409
    }
}
