/*
 * Turns the face-check controller's current state into a Compose screen, one screen per state.
 * VerifyScreen reads VerifyController.state on every recomposition and picks a screen. Most
 * screens sit inside Page, a padded scrolling column, while Capturing draws its own full-screen
 * camera view. Buttons call back into the controller (begin, retry, cancel, submitPassword and the
 * like), and the state the controller then publishes decides which screen comes next. Camera use
 * runs in two stages: WarmCamera binds the shared CameraCapture ahead of the check, and Capturing
 * starts and stops it with a live preview while frames and sounds are forwarded to the controller.
 * CheckBack and WaitingHandoffNote sit beside the page, routing back presses and offering a
 * pending handoff.
 */
package telbevan.app.verify

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.annotation.StringRes
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.max
import telbevan.app.BackRouting
import telbevan.app.R
import telbevan.app.UsernameForm
import telbevan.app.UsernameProblem
import telbevan.app.appName
import telbevan.app.brandName
import telbevan.app.credentialEntry
import telbevan.app.named
import telbevan.app.verify.VerifyController.State

/**
 * Share of the column's width given to the camera preview in Capturing while no flash colour fills
 * the background.
 */
private const val PREVIEW_WIDTH = 0.7f

/**
 * Smaller preview width used while a flash colour is on screen, so more of the coloured background
 * shows around the preview.
 */
private const val PREVIEW_WIDTH_UNDER_COLOUR = 0.42f

/**
 * Alpha of the black backdrop that OnColour puts behind text; at 0.75 a quarter of the colour
 * underneath still shows through.
 */
private const val CARD_ALPHA = 0.75f

/**
 * Width-to-height ratio of the preview box; at 0.75 the box is taller than wide, e.g. 300 px wide
 * gives 400 px tall.
 */
private const val PREVIEW_ASPECT = 0.75f

/** Diameter of one progress dot. */
private val PROGRESS_DOT = 12.dp

/** Fill colour of the passed tick, drawn with a white mark. */
private val FRAMED = Color(0xFF43A047)

/**
 * Edge of the square canvas in which GesturePrompt draws the gesture sign and, once accepted, the
 * tick.
 */
private val GESTURE_SIGN_SIZE = 128.dp

/** The passed tick's diameter. */
private val PASSED_TICK_SIZE = 120.dp

/** The face flow's state, on its page. Each arm paints its own screen. */
@Composable
fun VerifyScreen(controller: VerifyController, camera: CameraCapture) {
    // Pointing back is always on offer, whatever the page.
    CheckBack(controller)
    // A pending handoff is noted on every page except the capture itself.
    if (controller.waitingHandoff != null && controller.state != VerifyController.State.Capturing) {
        // AlertDialog shows above whichever page the when below composes, so the page stays
        // underneath the suggestion.
        WaitingHandoffNote(controller)
    }
    // Only ahead of a face check.
    if (
        (controller.state is VerifyController.State.Intro ||
            controller.state is VerifyController.State.HandoffIntro) &&
            controller.cameraWarmable
    ) {
        // WarmCamera leaves the composition as soon as the state is no longer an intro, and its
        // dispose step then decides whether to unbind the camera.
        WarmCamera(controller, camera)
    }
    // Binding the state to a local lets each `is` arm smart-cast it and hand the typed subclass to
    // its screen.
    when (val state = controller.state) {
        // Idle draws nothing; CheckBack also turns its back handler off in Idle, so back presses
        // reach whatever sits below this screen.
        VerifyController.State.Idle -> {}

        is VerifyController.State.RecoverWhich -> Page { RecoverScreen(state, controller) }
        is VerifyController.State.ChooseUsername -> Page { ChooseUsernameScreen(state, controller) }
        is VerifyController.State.ClaimUsername -> Page { ClaimUsernameScreen(state, controller) }
        is VerifyController.State.Intro -> Page { IntroScreen(state, controller) }
        // Object states are matched by equality and data states by type, so each object arm takes
        // only the controller and no state.
        VerifyController.State.HandoffLoading -> Page { HandoffLoading(controller) }
        is VerifyController.State.HandoffIntro -> Page { HandoffIntro(state, controller) }
        is VerifyController.State.HandoffDone -> Page { HandoffDone(state, controller) }
        is VerifyController.State.ChoosePassword -> Page { ChoosePassword(state, controller) }
        VerifyController.State.NoCamera -> Page { NoCameraContent(controller) }
        // Not wrapped in Page: Capturing paints its own full-screen background and applies its own
        // insets and padding.
        VerifyController.State.Capturing -> Capturing(controller, camera)
        VerifyController.State.Checking -> Page { Checking() }
        is VerifyController.State.OneMore -> Page { OneMoreContent(state, controller) }
        is VerifyController.State.Donate -> Page { DonationPrompt(controller, state) }
        VerifyController.State.Binding -> Page { Binding() }
        is VerifyController.State.Passed -> Page { PassedContent(controller, state) }
        VerifyController.State.HeldElsewhere -> Page { HeldElsewhereContent(controller) }
        is VerifyController.State.Failed -> Page { FailedContent(state, controller) }
        // Despite the lower-case names, these three are composables like the others and are called
        // the same way.
        VerifyController.State.OutOfTries -> Page { outOfTriesContent(controller) }
        VerifyController.State.TryLater -> Page { tryLaterContent(controller) }
        is VerifyController.State.Unavailable -> Page { unavailableContent(state, controller) }
    }
}

/**
 * Recovery of an account, either by the card's address or by username. The entered text is reset
 * whenever the mode is switched.
 */
@Composable
private fun RecoverScreen(
    state: State.RecoverWhich,
    controller: VerifyController
) {
    // Keying the saved state on byAddress is what clears the field: a new mode gives a new key and
    // a fresh empty string, while the text of the same mode survives rotation.
    var input by rememberSaveable(state.byAddress) { mutableStateOf("") }
    val onAddress = state.byAddress

    Text(stringResource(R.string.recover_title), style = MaterialTheme.typography.headlineSmall)

    Text(
        if (onAddress) stringResource(R.string.recover_which_body)
        else stringResource(R.string.recover_username_body, brandName()),
        style = MaterialTheme.typography.bodyMedium
    )

    // Every edit is trimmed before it is stored, so " ab " is kept as "ab", and a space typed at
    // either end is dropped at once.
    OutlinedTextField(
        value = input,
        onValueChange = { input = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                stringResource(
                    if (onAddress) R.string.recover_which_label else R.string.recover_username_label
                )
            )
        },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
        singleLine = true
    )
    // Only the state's flag drives this message; the screen itself does no check of the input.
    if (state.invalid) {
        Text(stringResource(R.string.recover_which_invalid), color = MaterialTheme.colorScheme.error)
    }

    // One button serves both modes, routing the trimmed input to card or username recovery by the
    // current mode.
    Button(
        onClick = {
            if (onAddress) controller.recoverCard(input) else controller.recoverUsername(input)
        },
        // Only offered once something has been entered.
        enabled = input.isNotEmpty(),
        content = { Text(stringResource(R.string.recover_which_button)) }
    )

    // The controller publishes a new RecoverWhich with the flag flipped, and the changed remember
    // key then empties the field.
    TextButton(
        onClick = { controller.recoverByAddress(!state.byAddress) },
        content = {
            Text(
                stringResource(
                    if (onAddress) R.string.recover_use_username else R.string.recover_use_address
                )
            )
        }
    )

    CancelButton(controller)
}

/** Pick a username before enrolling. */
@Composable
private fun ChooseUsernameScreen(
    state: State.ChooseUsername,
    controller: VerifyController
) {
    // Problems are checked in order, so a taken name shows TAKEN even if invalid or offline is
    // also set; the taken name itself goes to rejected.
    UsernameForm(
        title = stringResource(R.string.enrol_username_title),
        body = stringResource(R.string.enrol_username_body),
        problem = when {
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.offline -> UsernameProblem.OFFLINE
            else -> null
        },
        rejected = state.taken,
        working = state.checking,
        button = stringResource(R.string.username_continue_button),
        onSubmit = controller::useUsername,
        lookup = controller.usernameLookup
    )
    CancelButton(controller)
}

/**
 * Offer a username for the account. When [State.ClaimUsername.required] is true the username
 * cannot be skipped, so there is no skip link.
 */
@Composable
private fun ClaimUsernameScreen(
    state: State.ClaimUsername,
    controller: VerifyController
) {
    // The body text switches to the password variant when the username is required.
    UsernameForm(
        title = stringResource(R.string.claim_username_title),
        body = stringResource(
            if (state.required) R.string.claim_username_body_password
            else R.string.claim_username_body
        ),
        problem = when {
            // FAILED shows only when the name is neither taken nor invalid.
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.failed -> UsernameProblem.FAILED
            else -> null
        },
        rejected = state.taken,
        working = state.working,
        button = stringResource(R.string.claim_username_button),
        onSubmit = controller::claimUsername,
        lookup = controller.usernameLookup
    )
    // The skip link is disabled while a claim is working, so a skip cannot be sent in the middle
    // of one.
    if (!state.required) {
        TextButton(
            onClick = { controller.skipUsername() },
            enabled = !state.working,
            content = { Text(stringResource(R.string.claim_username_skip)) }
        )
    }
    // Shown under the form whether or not the skip link is offered.
    Text(
        stringResource(R.string.account_keep_open),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Intro before the check: a headline for the purpose and, except when enrolling, a paragraph
 * explaining it.
 */
@Composable
private fun IntroScreen(
    state: State.Intro,
    controller: VerifyController
) {
    // The title comes from introTitle, which is an exhaustive expression over Purpose.
    Text(
        stringResource(introTitle(state.purpose)),
        style = MaterialTheme.typography.headlineSmall
    )
    // ENROLL gets no body, so enrolling goes straight from the title to the shared check
    // description.
    when (state.purpose) {
        Purpose.VERIFY -> Text(
            stringResource(R.string.renew_intro_body),
            style = MaterialTheme.typography.bodyLarge
        )
        Purpose.RECOVER -> Text(
            stringResource(R.string.recover_intro_body),
            style = MaterialTheme.typography.bodyLarge
        )
        Purpose.CANCEL_ROTATION -> Text(
            stringResource(R.string.cancel_check_intro_body),
            style = MaterialTheme.typography.bodyLarge
        )
        Purpose.ENROLL -> Unit
    }
    // The same order is used on every intro: what the capture asks, the start button, the privacy
    // note, then cancel.
    CheckIntro()
    StartButton(controller)
    PicturesNote()
    CancelButton(controller)
}

/** A handed-over check, while what it is for is fetched. */
@Composable
private fun HandoffLoading(controller: VerifyController) {
    // No progress value is known here, so the spinner is indeterminate; cancel is the only button.
    Text(
        stringResource(R.string.verify_handoff_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    CircularProgressIndicator()
    CancelButton(controller)
}

/** The intro of a handed-over check: what it is for, and the way into the capture. */
@Composable
private fun HandoffIntro(s: VerifyController.State.HandoffIntro, controller: VerifyController) {
    Text(
        stringResource(R.string.verify_handoff_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    // handoffPurposeLine names the purpose and, for recovery or cancelling, the target account.
    Text(
        handoffPurposeLine(s.purpose),
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        stringResource(R.string.verify_handoff_not_you),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        stringResource(R.string.verify_handoff_body, appName()),
        style = MaterialTheme.typography.bodyLarge,
    )
    CheckIntro()
    // Starts the capture the same way StartButton does, but with the handoff label and no icon.
    Button(
        onClick = { controller.begin() },
        modifier = Modifier.fillMaxWidth().height(64.dp),
    ) { Text(stringResource(R.string.verify_handoff_continue)) }
    PicturesNote()
    CancelButton(controller)
}

/** The end of a handed-over check, which sends the person back where the check came from. */
@Composable
private fun HandoffDone(s: VerifyController.State.HandoffDone, controller: VerifyController) {
    // Read once per composition; it can be null when no activity hosts the composition.
    val activity = LocalActivity.current
    // The passed flag picks both the title and the body, so a failed handoff uses the "back"
    // wording for both.
    Text(
        stringResource(
            if (s.passed) {
                R.string.verify_handoff_done_title
            } else {
                R.string.verify_handoff_back_title
            }
        ),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(
            if (s.passed) {
                R.string.verify_handoff_done_body
            } else {
                R.string.verify_handoff_back_body
            }
        ),
        style = MaterialTheme.typography.bodyLarge,
    )
    // The controller is cancelled first, then the task is sent to the
    // background. With no hosting activity, activity is null and only the
    // cancel runs.
    Button(
        onClick = {
            controller.cancel()
            activity?.moveTaskToBack(true)
        }
    ) { Text(stringResource(R.string.verify_handoff_back_button)) }
}

/** The new password of a recovery, typed twice. */
@Composable
private fun ChoosePassword(s: VerifyController.State.ChoosePassword, controller: VerifyController) {
    // Plain remember rather than rememberSaveable: the typed passwords are not written to saved
    // instance state and are lost on rotation.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    Text(
        stringResource(R.string.recover_password_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.recover_password_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    // credentialEntry and the NewPassword content type tell autofill services that this field
    // takes a new password.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier =
            Modifier.fillMaxWidth()
                .credentialEntry()
                .semantics { contentType = ContentType.NewPassword },
        label = { Text(stringResource(R.string.recover_password_label)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions =
            KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next,
            ),
        singleLine = true,
    )
    // The confirmation field's Done key submits exactly as the button below does.
    OutlinedTextField(
        value = confirm,
        onValueChange = { confirm = it },
        modifier =
            Modifier.fillMaxWidth()
                .credentialEntry()
                .semantics { contentType = ContentType.NewPassword },
        label = { Text(stringResource(R.string.recover_password_again_label)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions =
            KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(
                onDone = { controller.submitPassword(password, confirm) }
            ),
        singleLine = true,
    )
    // Nothing shows when problem is null; both checks, length and match, are made by the
    // controller and come back through the state.
    s.problem?.let { problem ->
        Text(
            when (problem) {
                // MIN_PASSWORD both picks the plural form and fills the
                // number in the message.
                VerifyController.PasswordProblem.TOO_SHORT ->
                    pluralStringResource(R.plurals.recover_password_short, VerifyController.MIN_PASSWORD, VerifyController.MIN_PASSWORD)
                // The mismatch message takes no arguments.
                VerifyController.PasswordProblem.MISMATCH ->
                    stringResource(R.string.recover_password_mismatch)
            },
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Sends both strings unchanged; whitespace is kept here, unlike the recovery field's trimming.
    Button(
        onClick = { controller.submitPassword(password, confirm) }
    ) { Text(stringResource(R.string.recover_password_button)) }
    CancelButton(controller)
}

/**
 * What the verify flow shows for each phase of a check.
 */

// ---------------------------------------------------------------------------
// Screens
// ---------------------------------------------------------------------------

@Composable private fun NoCameraContent(controller: VerifyController) {
    // The body names the app through appName().
    Text(stringResource(R.string.verify_no_camera_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.verify_no_camera_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Retrying calls begin(), so the controller decides again whether a camera can be used.
    Button(onClick = { controller.begin() }) {
        Text(stringResource(R.string.verify_again_button))
    }
    CancelButton(controller)
}

/**
 * Takes the broad State type and casts below, so it must only be called with a OneMore state, as
 * the OneMore arm does.
 */
@Composable private fun OneMoreContent(state: VerifyController.State, controller: VerifyController) {
    Text(stringResource(R.string.verify_one_more_title), style = MaterialTheme.typography.headlineSmall)
    val more = state as VerifyController.State.OneMore
    // Captures done fill the first argument, and needed picks the plural form and fills its own
    // number, e.g. captures 1 and needed 3.
    Text(
        stringResource(
            R.string.verify_one_more_body,
            more.captures,
            pluralStringResource(R.plurals.verify_signup_checks, more.needed, more.needed),
        ),
        style = MaterialTheme.typography.bodyLarge,
    )
    // Asks the controller for the next capture rather than restarting the flow.
    Button(onClick = { controller.nextCapture() }) {
        Text(stringResource(R.string.verify_one_more_button))
    }
    CancelButton(controller)
}

/**
 * Like OneMoreContent, this relies on being called only from the Passed arm.
 */
@Composable private fun PassedContent(controller: VerifyController, state: VerifyController.State) {
    // The tick is filled with FRAMED and marked in white inside a PASSED_TICK_SIZE square.
    Canvas(Modifier.size(PASSED_TICK_SIZE)) { drawSuccessTick(this, FRAMED, Color.White) }
    Text(
        stringResource(R.string.verify_passed_title),
        style = MaterialTheme.typography.displaySmall,
    )
    val passed = state as VerifyController.State.Passed
    // The body follows the recorded outcome and whether the result has landed yet.
    val bodyRes = when (passed.outcome) {
        // The when is an expression, so every Outcome needs an arm here; landed picks the final or
        // the pending wording within each.
        VerifyController.Outcome.ENROLLED ->
            if (passed.landed) R.string.verify_passed_body else R.string.verify_passed_pending
        VerifyController.Outcome.RENEWED ->
            if (passed.landed) R.string.renew_passed_body else R.string.renew_passed_pending
    }
    Text(
        stringResource(bodyRes),
        style = MaterialTheme.typography.bodyLarge,
    )
    // With no account nothing is shown, and a null username skips only its own line.
    passed.account?.let { account ->
        account.username?.let {
            Text(
                stringResource(R.string.verify_passed_username, it),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Only an explicit false warns; an unknown state shows nothing.
        if (account.passwordOpens == false) {
            Text(
                stringResource(R.string.verify_passed_password_not_stored),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    // The identity card, when present, is shown in a monospace face.
    passed.identity?.let { card ->
        Text(
            stringResource(R.string.verify_passed_card_label),
            style = MaterialTheme.typography.bodySmall,
        )
        // The card value is shown verbatim.
        Text(
            card,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
    // done() ends the flow; this page has no cancel button.
    Button(onClick = { controller.done() }) {
        Text(stringResource(R.string.verify_done_button))
    }
}

@Composable private fun HeldElsewhereContent(controller: VerifyController) {
    // A dead end: name the situation and offer only a way out.
    Text(stringResource(R.string.verify_held_elsewhere_title), style = MaterialTheme.typography.headlineSmall)
    // The body names the brand through brandName().
    Text(stringResource(R.string.verify_held_elsewhere_body, brandName()), style = MaterialTheme.typography.bodyMedium)
    CancelButton(controller)
}

/**
 * Cast precondition as in the other content screens: only the Failed arm calls this.
 */
@Composable private fun FailedContent(state: VerifyController.State, controller: VerifyController) {
    val failed = state as VerifyController.State.Failed
    // Neutral failures ignore the advice entirely.
    if (failed.neutral) {
        // Identical copy every time, with no advice about the cause.
        Text(stringResource(R.string.verify_failed_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.verify_failed_neutral), style = MaterialTheme.typography.bodyLarge)
    } else {
        // FailureCopy maps the advice to a title line and a body line, and resolve turns each into
        // text.
        val copy = FailureCopy.of(failed.advice)
        Text(
            resolve(copy.title),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(resolve(copy.line), style = MaterialTheme.typography.bodyLarge)
    }
    // The attempt count is stated against a ceiling of 3.
    Text(
        pluralStringResource(R.plurals.verify_failed_attempts, failed.attempts, failed.attempts, 3),
        style = MaterialTheme.typography.bodySmall,
    )
    // While settling, retry is disabled and a progress bar is shown.
    Button(onClick = { controller.retry() }, enabled = !failed.settling) {
        Text(stringResource(R.string.verify_retry_button))
    }
    // The bar is indeterminate and shows only while settling, the same flag that disables retry
    // above.
    if (failed.settling) LinearProgressIndicator(Modifier.fillMaxWidth())
    CancelButton(controller)
}

/**
 * No retry is offered here, only cancel.
 */
@Composable
private fun outOfTriesContent(controller: VerifyController) {
    Text(
        stringResource(R.string.verify_out_of_tries_title),
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        stringResource(R.string.verify_out_of_tries_body),
        style = MaterialTheme.typography.bodyMedium
    )
    CancelButton(controller)
}

/**
 * Same layout as outOfTriesContent with different copy, and again only cancel.
 */
@Composable
private fun tryLaterContent(controller: VerifyController) {
    Text(
        stringResource(R.string.verify_try_later_title),
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        stringResource(R.string.verify_try_later_body),
        style = MaterialTheme.typography.bodyMedium
    )
    CancelButton(controller)
}

@Composable
private fun unavailableContent(state: VerifyController.State.Unavailable, controller: VerifyController) {
    // Reuses the failure title for every kind of unavailability.
    Text(
        stringResource(R.string.verify_failed_title),
        style = MaterialTheme.typography.headlineSmall
    )
    // The inner when is an expression, so every Problem needs a resource here; named receives the
    // chosen resource id.
    Text(
        named(
            when (state.kind) {
                VerifyController.Problem.OFFLINE ->
                    R.string.verify_offline
                VerifyController.Problem.SERVER ->
                    R.string.verify_server
                VerifyController.Problem.OUTDATED ->
                    R.string.verify_outdated
                VerifyController.Problem.EXPIRED ->
                    R.string.verify_expired
                VerifyController.Problem.SIGNUP_ENDED ->
                    R.string.verify_signup_ended
                VerifyController.Problem.NOT_THE_TRANSACTION ->
                    R.string.verify_not_the_transaction
                VerifyController.Problem.NO_ACCOUNT ->
                    R.string.recover_no_account
                VerifyController.Problem.SIGN_IN ->
                    R.string.verify_sign_in_refused
                VerifyController.Problem.CAMERA ->
                    R.string.verify_camera_failed
            }
        ),
        style = MaterialTheme.typography.bodyMedium
    )
    // An absent reason shows no code line at all.
    state.reason?.let { reason ->
        Text(
            stringResource(R.string.verify_reason_code, reason),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // No retry is offered for OUTDATED or NO_ACCOUNT.
    if (state.kind != VerifyController.Problem.OUTDATED && state.kind != VerifyController.Problem.NO_ACCOUNT) {
        // For the other kinds, retry hands control back to the controller.
        Button({ controller.retry() }) {
            Text(stringResource(R.string.verify_retry_button))
        }
    }
    CancelButton(controller)
}

/**
 * Intercepts back presses while the controller is not idle and routes them
 * according to [BackRouting.check]; a state that must confirm first shows a
 * stop dialog before cancelling.
 */
@Composable
private fun CheckBack(controller: VerifyController) {
    val activity = LocalActivity.current
    var stopDialog by remember { mutableStateOf(false) }
    // Worked out again on each recomposition from the current state, so the handler and the dialog
    // test below both see the current route.
    val check = BackRouting.check(controller.state)

    // With the handler off in Idle, back presses fall through to the next handler or the activity.
    val guarded = controller.state != VerifyController.State.Idle

    BackHandler(enabled = guarded) {
        when (check) {
            // STAY swallows the press: the page stays and nothing is called.
            BackRouting.Check.STAY -> Unit
            BackRouting.Check.CANCEL -> controller.cancel()
            // ASK_STOP only raises the flag; the dialog below does the cancelling.
            BackRouting.Check.ASK_STOP -> stopDialog = true
            BackRouting.Check.DONE -> controller.done()
            BackRouting.Check.SKIP_DONATION -> controller.skipDonation()
            // Cancels, then sends the app's task to the back.
            BackRouting.Check.LEAVE_HANDOFF -> {
                controller.cancel()
                activity?.moveTaskToBack(true)
            }
        }
    }

    // The flag alone is not enough: the dialog shows only while the current state still routes
    // back presses to ASK_STOP.
    if (stopDialog && check == BackRouting.Check.ASK_STOP) {
        AlertDialog(
            onDismissRequest = { stopDialog = false },
            title = { Text(stringResource(R.string.verify_stop_title)) },
            text = { Text(stringResource(R.string.verify_stop_body)) },
            confirmButton = {
                TextButton({
                    // The flag is cleared before cancelling, so the dialog is gone when the
                    // controller moves to its next state.
                    stopDialog = false
                    controller.cancel()
                }) { Text(stringResource(R.string.verify_stop_confirm)) }
            },
            dismissButton = { TextButton({ stopDialog = false }) { Text(stringResource(R.string.verify_stop_keep)) } }
        )
    }
}

/**
 * An exhaustive expression: a new Purpose value will not compile until it is given a title here.
 */
private fun introTitle(purpose: Purpose): Int = when (purpose) {
    Purpose.ENROLL -> R.string.verify_intro_title
    Purpose.VERIFY -> R.string.renew_title
    Purpose.RECOVER -> R.string.recover_title
    Purpose.CANCEL_ROTATION -> R.string.cancel_check_title
}

/** Formats the line's string resource with its argument resources resolved to strings. */
@Composable
private fun resolve(line: FailureCopy.Line): String = stringResource(line.res, *line.args.map { stringResource(it) }.toTypedArray())

/**
 * A public standalone page with the same start and cancel buttons as the intro, under the enrol
 * title.
 */
@Composable
fun VerifyReadyScreen(controller: VerifyController) {
    Page {
        Icon(
            imageVector = IconoirIcons.Pulse,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
        )
        Text(
            text = stringResource(R.string.verify_intro_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.verify_intro_line),
            style = MaterialTheme.typography.bodyLarge,
        )
        StartButton(controller)
        CancelButton(controller)
    }
}

@Composable
private fun Page(content: @Composable () -> Unit) {
    // Insets are applied outside the scroll and the 24 dp padding inside it, so the padding
    // scrolls with the content; children are spaced 16 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        content()
    }
}

@Composable
private fun handoffPurposeLine(purpose: HandoffPurpose): String {
    // A username wins and gets an "@", e.g. "abc" gives "@abc"; otherwise the identity is used,
    // otherwise an empty string; only recovery and cancelling use the target.
    val target = purpose.targetUsername?.let { "@$it" } ?: purpose.targetIdentity ?: ""
    return when (purpose.purpose) {
        Purpose.VERIFY -> stringResource(R.string.verify_handoff_for_verify)
        Purpose.RECOVER -> stringResource(R.string.verify_handoff_for_recover, target)
        Purpose.CANCEL_ROTATION -> stringResource(R.string.verify_handoff_for_cancel, target)
        Purpose.ENROLL -> stringResource(R.string.verify_handoff_for_enroll)
    }
}

@Composable
private fun StartButton(controller: VerifyController) {
    // Full width and 64 dp tall; begin() starts the check, whatever the purpose.
    Button(
        onClick = { controller.begin() },
        modifier = Modifier.fillMaxWidth().height(64.dp),
    ) {
        Icon(IconoirIcons.Pulse, contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.verify_start_button))
    }
}

@Composable
private fun CancelButton(controller: VerifyController) {
    // Every screen's cancel goes through the controller's cancel().
    TextButton(onClick = { controller.cancel() }) {
        Text(stringResource(R.string.verify_cancel_button))
    }
}

/** The camera screen shown while a check is running. */
@Composable
private fun Capturing(controller: VerifyController, capture: CameraCapture) {
    // Can be null, in which case the window changes below are skipped.
    val activity = LocalActivity.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered, so the same PreviewView is reused across recompositions and given to both the
    // camera and AndroidView.
    val previewView = remember {
        // COMPATIBLE makes the preview render through a TextureView, which the rounded clip below
        // can shape.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    // Keyed on the activity, so the window is set up again if the activity changes and undone on
    // leaving the screen.
    DisposableEffect(activity) {
        // Keep the screen on and out of screenshots, and lift the backlight to full while capturing.
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
        // The brightness is read before it is overridden, so dispose can put back the window's own
        // value.
        val previous = window?.attributes?.screenBrightness
        window?.let {
            // Window attributes take effect only when assigned back, so the changed copy is
            // reassigned rather than only edited.
            it.attributes = it.attributes.apply {
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            }
        }
        onDispose {
            // Both flags are cleared on leaving, so the screen may sleep again and can be captured
            // once more.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
            if (previous != null) {
                window?.let { it.attributes = it.attributes.apply { screenBrightness = previous } }
            }
        }
    }
    // Only while this screen is up.
    DisposableEffect(lifecycleOwner) {
        // Starts capture into the preview, bound to the lifecycle owner; frames go to onFrame and
        // sounds to onSound, and dispose stops it.
        capture.start(previewView, lifecycleOwner, controller::onFrame, controller::onSound)
        onDispose { capture.stop() }
    }
    // A non-null flash means a colour is being shown; its ARGB fills the background instead of
    // black.
    val whiteout = controller.flash
    val onWhiteout = whiteout != null
    val highFive = controller.phase == Phase.HIGH_FIVE
    val prompt = controller.prompt
    val ink = Color.White

    // The colour fills the whole box, behind the insets, so the flash covers the full screen.
    Box(
        Modifier.fillMaxSize().background(if (whiteout != null) Color(whiteout.argb()) else Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header is chosen in order: the countdown first, then connecting, then the
            // phase's step.
            OnColour {
                Text(
                    stringResource(when {
                        controller.waitingToStart -> R.string.verify_countdown
                        controller.connecting -> R.string.verify_connecting
                        highFive -> R.string.verify_step_high_five
                        else -> R.string.verify_step_wave
                    }),
                    style = MaterialTheme.typography.titleMedium,
                    color = ink,
                    textAlign = TextAlign.Center,
                )
            }
            val previewOutline = RoundedCornerShape(24.dp)
            // The preview narrows while a flash colour is shown, and the rounded clip applies to
            // both the preview and the guide drawn over it.
            Box(
                Modifier
                    .fillMaxWidth(if (onWhiteout) PREVIEW_WIDTH_UNDER_COLOUR else PREVIEW_WIDTH)
                    .aspectRatio(PREVIEW_ASPECT)
                    .clip(previewOutline),
                contentAlignment = Alignment.Center,
            ) {
                // The factory is remembered per PreviewView, so recomposition hands back the same
                // view rather than a new one.
                AndroidView(
                    factory = remember(previewView) {
                        { previewView }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // The guide is drawn on top of the live preview in the same clipped box.
                FramingGuide(
                    highFive = highFive,
                    framed = controller.framed,
                    faceInView = controller.faceInView,
                    seenFace = controller.seenFace,
                    seenHand = controller.seenHand,
                )
            }
            // Progress is hidden during the countdown and while connecting, when no prompts have
            // been asked yet.
            if (!controller.waitingToStart && !controller.connecting) {
                OnColour {
                    CheckProgress(
                        asked = controller.promptsAsked,
                        answered = controller.promptsAnswered,
                        colours = controller.flashed,
                    )
                }
            }
            // promptsAsked acts as the prompt's serial, so the countdown restarts with each new
            // prompt; e.g. 2 asked and 1 answered is not yet accepted, while 2 and 2 is.
            if (prompt != null) {
                OnColour { GesturePrompt(prompt, controller.promptsAsked, controller.promptsAnswered >= controller.promptsAsked) }
            } else if (!controller.connecting) {
                OnColour {
                    Text(
                        stringResource(if (highFive) R.string.verify_phase_high_five else R.string.verify_phase_wave),
                        style = if (onWhiteout) {
                            MaterialTheme.typography.titleLarge
                        } else {
                            MaterialTheme.typography.titleMedium
                        },
                        color = ink,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // OK has no message, so no box is drawn at all.
            hintText(controller.hint)?.let { message ->
                OnColour {
                    Text(
                        stringResource(message),
                        style = MaterialTheme.typography.bodyLarge,
                        color = ink,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Guidance.flashNotice decides from flashSoon and flashed whether the advance warning
            // shows.
            if (Guidance.flashNotice(controller.flashSoon, controller.flashed)) {
                OnColour {
                    Text(
                        stringResource(R.string.verify_flash_heads_up),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            OnColour {
                // The click lambda is remembered per controller, so the button keeps the same
                // callback across recompositions.
                TextButton(onClick = remember(controller) { { controller.cancel() } }) {
                    Text(stringResource(R.string.verify_cancel_button))
                }
            }
        }
    }
}

/** Shows [content] centred on a dark, rounded, padded backdrop. */
@Composable
private fun OnColour(content: @Composable () -> Unit) {
    // Clips first and then fills, so the translucent black follows the 16 dp rounded corners.
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = CARD_ALPHA))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

/**
 * Draws the high-five guide when [highFive] is set, otherwise a face oval.
 * In high-five mode the face turns [FRAMED] once [faceInView] and [seenFace] hold,
 * and the hands once [seenHand] holds.
 */
@Composable
private fun FramingGuide(
    highFive: Boolean,
    framed: Boolean,
    faceInView: Boolean,
    seenFace: Boolean?,
    seenHand: Boolean?
) {
    // In high-five mode framed is ignored; a null seenFace counts as not seen, so the face turns
    // green only when both hold.
    val colour = when {
        highFive -> if (faceInView && seenFace == true) FRAMED else Color.White
        framed -> FRAMED
        else -> Color.LightGray
    }
    // The hand colour only matters in high-five mode; the face oval ignores it.
    val handColor = if (seenHand == true) FRAMED else Color.White

    Canvas(Modifier.fillMaxSize()) {
        // The stroke is 1.2 % of the shorter side, but never under 2 dp; e.g. a 300 by 400 px
        // canvas gives 3.6 px, raised to 2 dp if that is wider.
        val minStroke = 2.dp.toPx()
        val sw = max(size.minDimension * 0.012f, minStroke)
        if (highFive) {
            drawHighFiveGuide(colour, handColor, sw)
        } else {
            drawFaceOval(colour, strokeWidth = sw)
        }
    }
}

/** The gesture to make: a large sign, its label and the window countdown. */
@Composable
private fun GesturePrompt(prompt: ServerMessage.Prompt, serial: Int, accepted: Boolean) {
    // The window countdown, restarted for each serial and animated linearly
    // to empty over the prompt's window.
    val left = remember(serial) { Animatable(1f) }
    // Each new serial gets a fresh Animatable at 1f, and this effect animates it to 0 over
    // windowMs; acceptance does not stop the countdown.
    LaunchedEffect(serial) {
        left.animateTo(0f, tween(prompt.windowMs, easing = LinearEasing))
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        /* The gesture sign in white, overlaid with a green tick once the
         * movement is accepted. */
        Canvas(Modifier.size(GESTURE_SIGN_SIZE)) {
            // The sign is always drawn; the tick is added on top once the movement is accepted.
            drawGestureSign(this, prompt.gesture, Color.White)
            if (accepted) drawAcceptedTick(this, FRAMED, Color.White)
        }
        // Once accepted, the label switches to the accepted text in green in place of the
        // gesture's own text.
        Text(
            text = stringResource(
                if (accepted) R.string.verify_gesture_accepted
                else gestureText(prompt.gesture)),
            color = if (accepted) FRAMED else Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge)
        // Window countdown; turns green once the movement is accepted.
        if (accepted) {
            // Both bars read the same countdown value; only the colour differs once the movement
            // is accepted.
            LinearProgressIndicator(
                { left.value }, Modifier.fillMaxWidth(0.7f), color = FRAMED)
        } else {
            LinearProgressIndicator(
                { left.value }, Modifier.fillMaxWidth(0.7f))
        }
    }
}

/**
 * The colour/progress indicator: `asked` dots, the first `answered` filled
 * green. When `colours` is set, a label and an indeterminate progress bar
 * follow the dots. `asked == 0` draws no dots.
 */
@Composable
private fun CheckProgress(asked: Int, answered: Int, colours: Boolean) {
    // Dots sit above the optional colour label and bar, 6 dp apart.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Three dot widths per asked prompt, with at least one slot: 3 asked with 12 dp dots gives
        // 36 dp per dot, 108 dp in all.
        Canvas(
            Modifier.size(
                width = (PROGRESS_DOT * 3 * maxOf(asked, 1)),
                height = PROGRESS_DOT)) {
            val r = size.height / 2f
            // Dot i is centred at r + 3ih, e.g. 6, 42 and 78 dp for 12 dp dots; with asked at 0
            // the loop does not run and the canvas stays empty.
            for (i in 0 until asked) {
                val c = Offset(r + i * 3f * size.height, r)
                // Answered counts past asked only fill every dot; they add none.
                if (i < answered) {
                    drawCircle(color = FRAMED, radius = r, center = c)
                } else {
                    // Unanswered dots are white rings whose stroke is a third of the radius, 2 dp
                    // for a 12 dp dot.
                    drawCircle(
                        color = Color.White, radius = r, center = c,
                        style = Stroke(r / 3f))
                }
            }
        }
        if (colours) {
            Text(
                text = stringResource(R.string.verify_progress_colours),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium)
            // Indeterminate: it has no value to show, only that colours are under way.
            LinearProgressIndicator(Modifier.fillMaxWidth(0.7f))
        }
    }
}

@Composable
private fun WarmCamera(controller: VerifyController, capture: CameraCapture) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner repeats the bind check and the old one runs its
    // dispose step.
    DisposableEffect(lifecycleOwner) {
        // Bind the camera to this screen's lifecycle unless it is already bound.
        if (!capture.isBound) {
            capture.bind(lifecycleOwner, null, controller)
        }
        onDispose {
            // Release the camera only in the phases that no longer need it.
            if (controller.phase in warmCameraReleasePhases) {
                capture.unbind()
            }
        }
    }
}

/**
 * A small tap-to-reveal privacy note for the verify intro.
 */
@Composable
private fun PicturesNote() {
    // Saved, so the note stays open or closed across rotation; each intro page has its own flag.
    var expanded by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) {
        Text(stringResource(R.string.verify_pictures_link))
    }
    if (expanded) {
        Text(
            text = stringResource(R.string.verify_intro_privacy, brandName()),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The prompt text for a gesture. */
@StringRes
private fun gestureText(gesture: Gesture): Int = when (gesture) {
    Gesture.OPEN_PALM -> R.string.verify_gesture_open_palm
    Gesture.FINGERS_1 -> R.string.verify_gesture_fingers_1
    Gesture.FINGERS_2 -> R.string.verify_gesture_fingers_2
    Gesture.FINGERS_3 -> R.string.verify_gesture_fingers_3
    Gesture.TOUCH_NOSE -> R.string.verify_gesture_touch_nose
    Gesture.FIST -> R.string.verify_gesture_fist
    Gesture.THUMBS_UP -> R.string.verify_gesture_thumbs_up
}

/**
 * The localized capture-guidance line for a live-feedback [hint], or `null` when there is
 * nothing to say ([Hint.OK]).
 */
@StringRes
private fun hintText(hint: Hint): Int? = when (hint) {
    Hint.OK -> null
    Hint.TOO_DARK -> R.string.verify_hint_too_dark
    Hint.TOO_BRIGHT -> R.string.verify_hint_too_bright
    Hint.CENTRE_FACE -> R.string.verify_hint_centre_face
    Hint.MOVE_CLOSER -> R.string.verify_hint_move_closer
    Hint.MOVE_FURTHER -> R.string.verify_hint_move_further
    Hint.HOLD_STEADY -> R.string.verify_hint_hold_steady
    Hint.FACE_IN_VIEW -> R.string.verify_hint_face_in_view
    Hint.HOLD_HAND_STILL -> R.string.verify_hint_hold_hand_still
}

/**
 * Dialog suggesting the waiting handoff: it switches to it when the controller allows,
 * or dismisses the suggestion.
 */
@Composable
private fun WaitingHandoffNote(controller: VerifyController) {
    // Tapping outside or pressing back calls this empty handler, so the dialog stays until a
    // button is used.
    AlertDialog(
        onDismissRequest = { /* a decision is required from the suggestion; no implicit dismiss */ },
        confirmButton = {
            if (controller.maySwitchToWaitingHandoff) {
                TextButton(onClick = controller::switchToWaitingHandoff) {
                    Text(stringResource(R.string.verify_handoff_waiting_switch))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = controller::dismissWaitingHandoff) {
                Text(stringResource(R.string.verify_handoff_waiting_dismiss))
            }
        },
        title = {
            Text(
                text = stringResource(R.string.verify_handoff_waiting_title),
                style = MaterialTheme.typography.headlineSmall,
            )
        },
        text = {
            Text(
                text = stringResource(R.string.verify_handoff_waiting_body, brandName()),
            )
        },
    )
}

/** What the capture will ask for, ahead of it. */
@Composable
private fun CheckIntro() {
    // Shared by both intros: the capture description followed by the flashing notice.
    Text(stringResource(R.string.verify_intro_line), style = MaterialTheme.typography.bodyLarge)
    Text(stringResource(R.string.verify_intro_flashing), style = MaterialTheme.typography.bodyMedium)
}

/**
 * The waiting label is delegated to VerifyScreensLabels, and Page supplies the layout.
 */
@Composable
private fun Checking() = VerifyScreensLabels.verifyChecking()

@Composable
private fun Binding() = VerifyScreensLabels.verifyBinding()
