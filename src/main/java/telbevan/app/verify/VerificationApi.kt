package telbevan.app.verify

import telbevan.app.signer.TextSignature

/**
 * The Telbevan API's identity checks: a check session with its live capture exchange, then what a
 * passed check opens (enrolment, renewal, recovery) and the password registration beside them.
 * Blocking calls: run them off the main thread.
 */
interface VerificationApi {
    /** Opens a check for [purpose]; [handoff] is the token of a check another device handed over. */
    fun startCheck(
        purpose: Purpose,
        address: String?,
        identity: String?,
        username: String?,
        handoff: String?,
    ): CheckSession

    /** Hands the service one [frame] and the last [sound] level; returns what it says back. */
    fun send(sessionId: String, frame: Frame, sound: Float?): List<ServerMessage>

    /** Ends the capture and returns the service's verdict. */
    fun finish(sessionId: String): CheckResult

    /** The card that holds [username], or null when the name is free. */
    fun identityFor(username: String): String?

    /** What the handed-over check [token] is for. */
    fun handoff(token: String): HandoffPurpose

    /** OPAQUE registration start for [address]; returns the server's registration response. */
    fun passwordEnrolStart(request: ByteArray, address: String): ByteArray

    fun passwordEnrolFinish(upload: ByteArray, address: String, signature: ByteArray, enrolmentToken: String)

    /** @throws CheckRefused when the person already holds a card. */
    fun enrolComplete(
        enrolmentToken: String,
        birth: String,
        signature: ByteArray,
        format: TextSignature.Format,
    ): EnrolledPass

    /** The backend's cosigned renewal attestation for the passed check [sessionId]. */
    fun cosign(sessionId: String, session: String): Cosigned

    fun recover(
        enrolmentToken: String,
        root: String,
        proof: ByteArray,
        identity: String,
        envelope: RecoveryEnvelope,
    ): Recovered

    /** Completes [identity]'s rotation once its delay has passed; returns the transaction's signature. */
    fun finalizeRecovery(identity: String): String
}

/** An open check: its [sessionId], and how long the countdown before capture runs. */
class CheckSession(val sessionId: String, val startsInMs: Long)

/** The check service's verdict on a capture. */
sealed interface CheckResult {
    /** [token] is what the passed check opens. */
    class Passed(val token: String) : CheckResult

    /** Not passed; a retry is possible after [settleMs]. */
    class Failed(val neutral: Boolean, val advice: ResultHint?, val attempts: Int, val settleMs: Long) : CheckResult

    /** Passed, and [needed] captures are asked for in all. */
    class OneMore(val captures: Int, val needed: Int) : CheckResult

    data object OutOfTries : CheckResult

    data object TryLater : CheckResult
}

class Cosigned(val attestationTx: String, val sessionCookie: String)

class Recovered(val identityAddress: String, val rotationTx: String)
