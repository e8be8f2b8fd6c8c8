package telbevan.app.verify

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.account.AccountApi
import telbevan.app.net.ApiException
import telbevan.app.net.PlatformSession
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.TextSigner
import java.io.IOException
import java.util.Timer
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import kotlin.concurrent.schedule

/**
 * Drives an identity check from its offer to its end: the username and intro pages, the camera
 * capture and its live exchange with the check service, the verdict, and what a passed check opens
 * (enrolment, renewal, a rotation cancel's token, recovery). Every property is Compose state and is
 * only set on [main]; network work runs on [background].
 */
class VerifyController(
    private val api: VerificationApi,
    private val donations: DonationApi,
    private val landing: PassLanding,
    private val enrolment: Enrolment,
    private val renewal: Renewal,
    private val recovery: Recovery,
    private val session: PlatformSession,
    @Suppress("UNUSED_PARAMETER") accounts: AccountApi,
    @Suppress("UNUSED_PARAMETER") camera: CameraCapture,
    private val permission: CameraPermission,
    private val background: ExecutorService,
    private val main: Executor,
    /** Runs when a check has changed the unlocked account's card. */
    private val onIdentityChanged: () -> Unit,
    /** Takes the new key of a recovery this device opened. */
    private val onRecovered: (Recovery.Opened) -> Unit,
    /** Hands back the new account a signup offer was made for, once the offer is over. */
    private val onAccountCreated: (NewAccount) -> Unit,
) {
    sealed interface State {
        data object Idle : State
        data class RecoverWhich(val byAddress: Boolean, val invalid: Boolean) : State
        data class ChooseUsername(val taken: String?, val invalid: Boolean, val offline: Boolean, val checking: Boolean) :
            State
        /** [required]: an account with a password is found by its username, so it may not skip one. */
        data class ClaimUsername(
            val required: Boolean,
            val taken: String?,
            val invalid: Boolean,
            val failed: Boolean,
            val working: Boolean,
        ) : State
        data class Intro(val purpose: Purpose) : State
        data object HandoffLoading : State
        data class HandoffIntro(val purpose: HandoffPurpose) : State
        data class HandoffDone(val passed: Boolean) : State
        data class ChoosePassword(val problem: PasswordProblem?) : State
        data object NoCamera : State
        data object Capturing : State
        data object Checking : State
        data class OneMore(val captures: Int, val needed: Int) : State
        data class Donate(val status: DonationStatus, val problem: DonationProblem?, val working: Boolean) : State
        /** The pass is being landed on chain, or the recovery opened. */
        data object Binding : State
        data class Passed(val outcome: Outcome, val landed: Boolean, val account: Account?, val identity: String?) :
            State
        data object HeldElsewhere : State
        data class Failed(val neutral: Boolean, val advice: ResultHint?, val attempts: Int, val settling: Boolean) :
            State
        data object OutOfTries : State
        data object TryLater : State
        data class Unavailable(val kind: Problem, val reason: String?) : State
    }

    /** An enrolled account: its username, and whether its password opens it ([Enrolment.Prepared.envelopeStored]). */
    class Account(val username: String?, val passwordOpens: Boolean?)

    enum class PasswordProblem { TOO_SHORT, MISMATCH }

    enum class Outcome { ENROLLED, RENEWED }

    enum class Problem { OFFLINE, SERVER, OUTDATED, EXPIRED, SIGNUP_ENDED, NOT_THE_TRANSACTION, NO_ACCOUNT, SIGN_IN, CAMERA }

    enum class DonationProblem { OUTDATED, NOT_YOURS, TOO_LATE, RETRY }

    /** One offered check, from its offer to its end. */
    private class Flow(
        var purpose: Purpose,
        val account: NewAccount? = null,
        val signer: AccountSigner? = null,
        var identity: String? = null,
        val handoff: CheckHandoff? = null,
        val signup: Boolean = false,
        val onDone: () -> Unit = {},
        val onToken: ((String) -> Unit)? = null,
    ) {
        var username: String? = null
        var sessionId: String? = null
        var token: String? = null
        /** The donation a passed enrolment or renewal offers as the person leaves it. */
        var donation: DonationStatus? = null
    }

    var state: State by mutableStateOf(State.Idle)
        private set

    /** A handoff that arrived while another check was on, offered once that one allows. */
    var waitingHandoff: CheckHandoff? by mutableStateOf(null)
        private set

    val maySwitchToWaitingHandoff: Boolean get() = state != State.Checking && state != State.Binding

    /** The camera may be opened ahead of the capture without asking for anything. */
    val cameraWarmable: Boolean get() = permission.granted()

    /** Live check of a typed username: true when it is free. */
    val usernameLookup: ((String) -> Boolean)? = { name -> api.identityFor(name) == null }

    var phase by mutableStateOf(Phase.IDLE)
        private set
    var flash by mutableStateOf<Whiteout?>(null)
        private set
    var prompt by mutableStateOf<ServerMessage.Prompt?>(null)
        private set
    var waitingToStart by mutableStateOf(false)
        private set
    var connecting by mutableStateOf(false)
        private set
    var framed by mutableStateOf(false)
        private set
    var faceInView by mutableStateOf(false)
        private set
    var seenFace by mutableStateOf<Boolean?>(null)
        private set
    var seenHand by mutableStateOf<Boolean?>(null)
        private set
    var promptsAsked by mutableIntStateOf(0)
        private set
    var promptsAnswered by mutableIntStateOf(0)
        private set
    var flashSoon by mutableStateOf(false)
        private set
    var flashed by mutableStateOf(false)
        private set
    var hint by mutableStateOf(Hint.OK)
        private set

    private var flow: Flow? = null
    /** Bumped whenever a flow or a capture ends, so late answers for it are dropped. */
    private var generation = 0
    private var sending = false
    private var lastFrameAt = Long.MIN_VALUE
    @Volatile private var sound: Float? = null
    private val timer = Timer("verify", true)

    fun offerEnrolment(signer: AccountSigner) {
        open(Flow(Purpose.ENROLL, account = NewAccount(signer)), State.ChooseUsername(null, false, false, false))
    }

    fun offerSignup(account: NewAccount) {
        open(
            Flow(Purpose.ENROLL, account = account, signup = true),
            State.ClaimUsername(account.password != null, null, false, false, false),
        )
    }

    /** Renews [identity]'s pass; [onDone] runs when the person leaves the passed page. */
    fun offerRenewal(signer: AccountSigner, identity: String?, onDone: () -> Unit = {}) {
        open(Flow(Purpose.VERIFY, signer = signer, identity = identity, onDone = onDone), State.Intro(Purpose.VERIFY))
    }

    /** A check that lets [identity]'s pending rotation be cancelled; [onToken] gets the passed check's token. */
    fun offerCancelCheck(identity: String, onToken: (String) -> Unit) {
        open(
            Flow(Purpose.CANCEL_ROTATION, identity = identity, onToken = onToken),
            State.Intro(Purpose.CANCEL_ROTATION),
        )
    }

    /** A handed-over check opens at once when nothing else is on, and waits otherwise. */
    fun offerHandoff(handoff: CheckHandoff) {
        if (state == State.Idle) openHandoff(handoff) else waitingHandoff = handoff
    }

    /** A new account stays while its signup offer is open, even across a stop. */
    fun keepsAccountAcrossStop(): Boolean = flow?.signup == true

    fun switchToWaitingHandoff() {
        val handoff = waitingHandoff ?: return
        waitingHandoff = null
        end()
        openHandoff(handoff)
    }

    fun dismissWaitingHandoff() {
        waitingHandoff = null
    }

    fun useUsername(name: String) = pickUsername(name)

    fun claimUsername(name: String) = pickUsername(name)

    fun skipUsername() = cancel()

    fun recoverByAddress(byAddress: Boolean) {
        state = State.RecoverWhich(byAddress, false)
    }

    fun recoverCard(address: String) {
        if (!ADDRESS.matches(address)) {
            state = State.RecoverWhich(true, true)
            return
        }
        flow?.identity = address
        state = State.HandoffIntro(HandoffPurpose(Purpose.RECOVER, null, address))
    }

    fun recoverUsername(username: String) {
        state = State.HandoffLoading
        work({ api.identityFor(username) }) { identity ->
            if (identity == null) {
                state = State.Unavailable(Problem.NO_ACCOUNT, null)
            } else {
                flow?.identity = identity
                state = State.HandoffIntro(HandoffPurpose(Purpose.RECOVER, username, identity))
            }
        }
    }

    /** Starts the capture, once the camera may be used. */
    fun begin() {
        val flow = flow ?: return
        if (!permission.granted()) {
            permission.request()
            state = State.NoCamera
            return
        }
        resetCapture()
        // Frames go to the new check's session only, once it is open.
        flow.sessionId = null
        phase = Phase.WAVE
        connecting = true
        state = State.Capturing
        val address = flow.account?.signer?.address ?: flow.signer?.address
        work({ api.startCheck(flow.purpose, address, flow.identity, flow.username, flow.handoff?.token) }) { check ->
            flow.sessionId = check.sessionId
            connecting = false
            waitingToStart = check.startsInMs > 0
            if (waitingToStart) later(check.startsInMs) { waitingToStart = false }
        }
    }

    fun nextCapture() = begin()

    /** A failed capture is tried again at once; anything else goes back to the check's first page. */
    fun retry() {
        val flow = flow ?: return
        when {
            state is State.Failed || state == State.NoCamera -> begin()
            flow.handoff != null -> {
                end()
                openHandoff(flow.handoff)
            }
            else -> state = State.Intro(flow.purpose)
        }
    }

    /** The new password of a recovery, typed twice. */
    fun submitPassword(password: String, confirm: String) {
        val flow = flow ?: return
        state = when {
            password.length < MIN_PASSWORD -> State.ChoosePassword(PasswordProblem.TOO_SHORT)
            password != confirm -> State.ChoosePassword(PasswordProblem.MISMATCH)
            else -> State.Binding
        }
        if (state != State.Binding) return
        work({ recovery.open(checkNotNull(flow.token), checkNotNull(flow.identity), password) }) { opened ->
            onRecovered(opened)
            state = State.HandoffDone(true)
        }
    }

    /** Leaves a finished check; a passed one offers its donation first, then runs what its offer asked for. */
    fun done() {
        val offer = flow?.donation
        if (state is State.Passed && offer != null) {
            state = State.Donate(offer, null, false)
            return
        }
        val passed = state is State.Passed || state is State.Donate
        val onDone = flow?.onDone
        cancel()
        if (passed) onDone?.invoke()
    }

    /** Passes over the donation offered after a check; the check ends as [done] ends it. */
    fun skipDonation() = done()

    /** Gives the passed check's pictures, with [attributes] when the person chose to add them. */
    fun donate(attributes: DonationAttributes?) {
        val offer = state as? State.Donate ?: return
        answerDonation({ check, cookie -> donations.donate(check, offer.status.consentVersion, attributes, cookie) }) {
            if (it == null) done() else state = offer.copy(problem = donationProblem(it), working = false)
        }
    }

    /** Declines the donation: the pictures the check held for it are let go, and the check ends. */
    fun notNow() = answerDonation({ check, cookie -> donations.retract(check, cookie) }) { done() }

    fun cancel() {
        end()
        state = State.Idle
    }

    /** Drops every check, as the account locks. */
    fun clear() {
        waitingHandoff = null
        cancel()
    }

    /** A camera frame, from the camera's analyser thread. */
    fun onFrame(frame: Frame) = main.execute {
        val id = flow?.sessionId ?: return@execute
        if (state != State.Capturing || waitingToStart || sending) return@execute
        if (!FramePacing.due(frame.timeNs, lastFrameAt, FRAME_INTERVAL_NS)) return@execute
        sending = true
        lastFrameAt = frame.timeNs
        val level = sound
        work({ api.send(id, frame, level) }, always = { sending = false }) { messages -> messages.forEach(::hear) }
    }

    /** The microphone's level, from the capture's listening thread. */
    fun onSound(level: Float) {
        sound = level
    }

    /** The camera could not be opened. */
    fun cameraFailed() = main.execute {
        if (state == State.Capturing) fail(State.Unavailable(Problem.CAMERA, null))
    }

    private fun open(next: Flow, first: State) {
        end()
        flow = next
        state = first
    }

    private fun openHandoff(handoff: CheckHandoff) {
        open(Flow(Purpose.VERIFY, handoff = handoff), State.HandoffLoading)
        val flow = flow!!
        work({ api.handoff(handoff.token) }) { purpose ->
            flow.purpose = purpose.purpose
            flow.identity = purpose.targetIdentity
            // A recovery that names no card asks which one, by a username when it gave one.
            when {
                purpose.purpose != Purpose.RECOVER || purpose.targetIdentity != null ->
                    state = State.HandoffIntro(purpose)
                purpose.targetUsername != null -> recoverUsername(purpose.targetUsername)
                else -> state = State.RecoverWhich(true, false)
            }
        }
    }

    /** Ends the current flow: a signup offer hands its account back. */
    private fun end() {
        val ended = flow
        flow = null
        generation++
        resetCapture()
        if (ended?.signup == true) ended.account?.let(onAccountCreated)
    }

    private fun resetCapture() {
        phase = Phase.IDLE
        flash = null
        prompt = null
        waitingToStart = false
        connecting = false
        framed = false
        faceInView = false
        seenFace = null
        seenHand = null
        promptsAsked = 0
        promptsAnswered = 0
        flashSoon = false
        flashed = false
        hint = Hint.OK
        lastFrameAt = Long.MIN_VALUE
    }

    private fun pickUsername(name: String) {
        val flow = flow ?: return
        val claim = state as? State.ClaimUsername
        state = claim?.copy(taken = null, invalid = false, failed = false, working = true)
            ?: State.ChooseUsername(null, false, false, true)
        val asked = state
        background.execute {
            val answer = runCatching { api.identityFor(name) }
            main.execute {
                if (state !== asked) return@execute
                val refused = answer.exceptionOrNull()
                val invalid = (refused as? ApiException.Rejected)?.status == BAD_REQUEST
                state = when {
                    answer.getOrNull() == null && refused == null -> {
                        flow.username = name
                        State.Intro(Purpose.ENROLL)
                    }
                    claim != null ->
                        claim.copy(taken = name.takeIf { refused == null }, invalid = invalid, failed = refused != null && !invalid)
                    else -> State.ChooseUsername(name.takeIf { refused == null }, invalid, refused != null && !invalid, false)
                }
            }
        }
    }

    private fun hear(message: ServerMessage) {
        when (message) {
            is ServerMessage.Prompt -> {
                prompt = message
                promptsAsked++
            }
            ServerMessage.Accepted -> promptsAnswered++
            is ServerMessage.Seen -> {
                hint = message.hint
                seenFace = message.face
                seenHand = message.hand
                faceInView = message.face
                framed = message.face && message.hint == Hint.OK
            }
            is ServerMessage.Step -> phase = message.phase
            is ServerMessage.Flash -> {
                flashSoon = message.inMs > 0
                later(message.inMs.toLong()) {
                    flash = Whiteout(message.rgb)
                    flashed = true
                    later(FLASH_MS) { flash = null }
                }
            }
            ServerMessage.Done -> if (state == State.Capturing) check()
        }
    }

    /** The capture is over: asks for the verdict and goes on from it. */
    private fun check() {
        val flow = flow ?: return
        val id = flow.sessionId ?: return
        state = State.Checking
        resetCapture()
        work({ api.finish(id) }) { result ->
            when (result) {
                is CheckResult.Passed -> passed(flow, result.token)
                is CheckResult.Failed -> {
                    val failed = State.Failed(result.neutral, result.advice, result.attempts, result.settleMs > 0)
                    state = failed
                    if (failed.settling) later(result.settleMs) { if (state === failed) state = failed.copy(settling = false) }
                }
                is CheckResult.OneMore -> state = State.OneMore(result.captures, result.needed)
                CheckResult.OutOfTries -> state = if (flow.handoff != null) State.HandoffDone(false) else State.OutOfTries
                CheckResult.TryLater -> state = State.TryLater
            }
        }
    }

    private fun passed(flow: Flow, token: String) {
        flow.token = token
        val account = flow.account
        val signer = flow.signer
        when {
            flow.purpose == Purpose.RECOVER -> state = State.ChoosePassword(null)
            flow.handoff != null -> state = State.HandoffDone(true)
            flow.purpose == Purpose.CANCEL_ROTATION -> {
                flow.onToken?.invoke(token)
                cancel()
            }
            account != null -> {
                state = State.Binding
                work({
                    val prepared = enrolment.prepare(token, account)
                    flow.donation = donationOffer(account.signer as TextSigner)
                    prepared to landing.land(prepared.pass, account.signer)
                }) { (prepared, landed) ->
                    state = State.Passed(
                        Outcome.ENROLLED, landed, Account(flow.username, prepared.envelopeStored), prepared.pass.identity,
                    )
                    onIdentityChanged()
                }
            }
            signer != null -> {
                state = State.Binding
                val id = checkNotNull(flow.sessionId)
                work({
                    val (prepared, _) = session.signedIn(signer) { cookie -> renewal.prepare(id, cookie, signer.address) }
                    flow.donation = donationOffer(signer)
                    landing.land(prepared, signer)
                }) { landed ->
                    state = State.Passed(Outcome.RENEWED, landed, null, flow.identity)
                    onIdentityChanged()
                }
            }
        }
    }

    /** The donation the API offers [key] after a passed check; none when it offers none or can't be asked. */
    private fun donationOffer(key: TextSigner): DonationStatus? =
        runCatching { session.signedIn(key) { donations.status(it) } }.getOrNull()?.takeIf { it.available }

    /** Sends the answer to the donation offer with the check's key; [then] gets its failure, if any. */
    private fun answerDonation(call: (check: String, session: String) -> Unit, then: (Throwable?) -> Unit) {
        val flow = flow ?: return
        val offer = state as? State.Donate ?: return
        val key = (flow.account?.signer ?: flow.signer) as? TextSigner ?: return
        val check = flow.sessionId ?: return
        state = offer.copy(problem = null, working = true)
        work({ runCatching { session.signedIn(key) { call(check, it) } }.exceptionOrNull() }, then = then)
    }

    private fun donationProblem(error: Throwable) = when ((error as? ApiException.Rejected)?.status) {
        403 -> DonationProblem.NOT_YOURS
        410 -> DonationProblem.TOO_LATE
        426 -> DonationProblem.OUTDATED
        else -> DonationProblem.RETRY
    }

    /**
     * Runs [task] on [background] and hands its result to [then] on [main], unless the flow ended
     * meanwhile; a failure ends the check on the page that tells why.
     */
    private fun <T> work(task: () -> T, always: () -> Unit = {}, then: (T) -> Unit) {
        val at = generation
        background.execute {
            val result = runCatching(task)
            main.execute {
                always()
                if (at == generation) result.fold(then) { fail(stateFor(it)) }
            }
        }
    }

    private fun later(ms: Long, block: () -> Unit) {
        val at = generation
        timer.schedule(ms) { main.execute { if (at == generation) block() } }
    }

    private fun fail(next: State) {
        generation++
        resetCapture()
        state = next
    }

    private fun stateFor(error: Throwable): State = when (error) {
        is CheckRefused -> State.HeldElsewhere
        is NotTheTransaction -> State.Unavailable(Problem.NOT_THE_TRANSACTION, error.message)
        is ApiException.Rejected -> State.Unavailable(
            when (error.status) {
                401 -> Problem.SIGN_IN
                403 -> Problem.SIGNUP_ENDED
                410 -> Problem.EXPIRED
                426 -> Problem.OUTDATED
                else -> Problem.SERVER
            },
            error.status.toString(),
        )
        is IOException -> State.Unavailable(Problem.OFFLINE, null)
        else -> State.Unavailable(Problem.SERVER, error.javaClass.simpleName)
    }

    internal companion object {
        const val MIN_PASSWORD = 8
        const val BAD_REQUEST = 400
        const val FRAME_INTERVAL_NS = 200_000_000L
        const val FLASH_MS = 400L
        val ADDRESS = Regex("[1-9A-HJ-NP-Za-km-z]{32,44}")
    }
}
