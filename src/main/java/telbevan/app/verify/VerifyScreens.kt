package telbevan.app.verify

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val PREVIEW_WIDTH = 0.7f

private const val PREVIEW_WIDTH_UNDER_COLOUR = 0.42f

private const val CARD_ALPHA = 0.75f

private const val PREVIEW_ASPECT = 0.75f

private val PROGRESS_DOT = 12.dp

private val FRAMED = Color(0xFF43A047)

private val GESTURE_SIGN_SIZE = 128.dp

private val PASSED_TICK_SIZE = 120.dp

/** The face flow's state, on its page. Each arm paints its own screen. */
@Composable
fun VerifyScreen(controller: VerifyController, camera: CameraCapture) {
    // Pointing back is always on offer, whatever the page.
    CheckBack(controller)
    // A pending handoff is noted on every page except the capture itself.
    if (controller.waitingHandoff != null && controller.state != VerifyController.State.Capturing) {
        WaitingHandoffNote(controller)
    }
    // Only ahead of a face check.
    if (
        (controller.state is VerifyController.State.Intro ||
            controller.state is VerifyController.State.HandoffIntro) &&
            controller.cameraWarmable
    ) {
        // Both the state test and cameraWarmable must hold, so warming never starts during capture
        // or later pages.
        WarmCamera(controller, camera)
    }
    // Binding the state here lets each arm read its own fields through the smart cast.
    when (val state = controller.state) {
        // Draws nothing itself, though the check-back pointer and the waiting-handoff note above
        // can still appear.
        VerifyController.State.Idle -> {}

        is VerifyController.State.RecoverWhich ->
            Page {
                RecoverWhich(
                    hasFace = state.hasFace,
                    onFace = { controller.retypePassword(controller.credential) },
                    onKey = { controller.openRecoveryDevice() })
            }
        is VerifyController.State.ChooseUsername ->
            Page { ChooseUsernameBody(state.error) { controller.chooseUsername(it) } }
        is VerifyController.State.ClaimUsername ->
            Page {
                ClaimUsernameBody(
                    resuming = state.resuming,
                    error = state.error,
                    onFace = {
                        if (controller.handedOff) controller.begin()
                        else controller.claimWithFace()
                    },
                    onPasskey = { controller.registerDeviceCredential() },
                    onBack = { controller.backFromClaim() })
            }
        is VerifyController.State.Intro ->
            Page {
                Intro(
                    unavailable = state.unavailable,
                    answer = state.answer,
                    suggestion = controller.suggestion,
                    opening = state.opening,
                    onBegin = { controller.begin() },
                    onChoosePassword = { controller.choosePassword() },
                    onOtherDevice = { controller.otherDevice() },
                    lastYear = state.lastYear)
            }
        VerifyController.State.HandoffLoading ->
            Page { HandoffLoading(onBack = { controller.backToSignIn() }) }
        is VerifyController.State.HandoffIntro ->
            Page {
                HandoffIntro(
                    passwordOnly = state.passwordOnly,
                    onBegin = { controller.beginHandoff() },
                    onBack = { controller.backToSignIn() })
            }
        is VerifyController.State.HandoffDone ->
            Page {
                HandoffDone(
                    bind = if (state.bind) controller.handoffBindCredential() else null,
                    onBack = { controller.backToSignIn() })
            }
        is VerifyController.State.ChoosePassword ->
            Page {
                ChoosePassword(
                    suggestion = controller.suggestion,
                    onBack = { controller.backToChoosePasswordGate() },
                    onUse = { controller.chooseNewPassword(it) })
            }
        VerifyController.State.NoCamera -> Page { NoCamera { controller.retry() } }
        // The only arm not wrapped in Page, so capture lays out its own full screen.
        VerifyController.State.Capturing -> Capturing(controller, camera)
        VerifyController.State.Checking -> Page { Checking() }
        is VerifyController.State.OneMore ->
            Page {
                OneMore(
                    sign = state.sign,
                    signAsset = state.signAsset,
                    person = state.person,
                    onAgain = { controller.againWith(state.sign) },
                    onChange = { controller.changeSign() })
            }
        is VerifyController.State.Donate ->
            Page { Donate(state) { controller.retractContribution(it) } }
        VerifyController.State.Binding -> Page { Binding() }
        is VerifyController.State.Passed ->
            Page { Passed(state, onDone = { controller.done() }) { controller.bindAnother() } }
        VerifyController.State.HeldElsewhere -> Page { HeldElsewhere { controller.beginAgain() } }
        is VerifyController.State.Failed -> Page { Failed(state) { controller.tryAgain() } }
        VerifyController.State.OutOfTries -> Page { OutOfTries { controller.giveUpTries() } }
        VerifyController.State.TryLater -> Page { TryLater { controller.done() } }
        is VerifyController.State.Unavailable ->
            Page { Unavailable(state, backAt = controller.backAt, onLeave = { controller.done() }) }
    }
}

/** A quiet pointer out of the verify branch, with no page of its own behind it. */
@Composable
private fun CheckBack(controller: VerifyController) {
    val hint = controller.checkBackAt
    val now = rememberNowMillis()
    // Nothing is shown when there is no hint or its time has already passed, so FOREVER must
    // compare later than any current time to reach the far wording.
    if (hint == null || hint <= now) return
    val text =
        if (hint == FOREVER) stringResource(Strings.checkBackFar)
        else stringResource(Strings.checkBackAt, hhmm(hint))
    Text(
        stringResource(Strings.checkBackHeading, text),
        style = MaterialTheme.typography.bodySmall,
        color = Ink.Muted,
        modifier = Modifier.padding(bottom = 16.dp))
}

/** A note that a handoff is still waiting. */
@Composable
private fun WaitingHandoffNote(controller: VerifyController) {
    Text(
        stringResource(Strings.handoffWaitingBrowser, controller.waitingHandoff?.serverName ?: ""),
        style = MaterialTheme.typography.bodySmall,
        color = Ink.Muted,
        modifier = Modifier.padding(bottom = 16.dp))
}
