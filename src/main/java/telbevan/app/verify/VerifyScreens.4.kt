package telbevan.app.verify

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import telbevan.app.R
import telbevan.app.appName
import telbevan.app.brandName

/**
 * What the verify flow shows for each phase of a check.
 */

/** The passed tick's diameter. */
private val PASSED_TICK_SIZE = 120.dp

/** Fill colour of the passed tick, drawn with a white mark. */
private val FRAMED = Color(0xFF43A047)

// ---------------------------------------------------------------------------
// Screens
// ---------------------------------------------------------------------------

@Composable private fun NoCameraContent(controller: VerifyController) {
    Text(stringResource(R.string.verify_no_camera_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.verify_no_camera_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    Button(onClick = { controller.begin() }) {
        Text(stringResource(R.string.verify_camera_button))
    }
    CancelButton(controller)
}

@Composable private fun OneMoreContent(state: VerifyController.State, controller: VerifyController) {
    Text(stringResource(R.string.verify_one_more_title), style = MaterialTheme.typography.headlineSmall)
    // The cast throws ClassCastException for any other state, so this must only be called while
    // the state is OneMore.
    val more = state as VerifyController.State.OneMore
    // needed is passed twice: once to pick the plural form and once as the number shown in the
    // text.
    Text(
        stringResource(
            R.string.verify_one_more_body,
            more.captures,
            pluralStringResource(R.plurals.verify_signup_checks, more.needed, more.needed),
        ),
        style = MaterialTheme.typography.bodyLarge,
    )
    Button(onClick = { controller.nextCapture() }) {
        Text(stringResource(R.string.verify_next_capture))
    }
    CancelButton(controller)
}

@Composable private fun PassedContent(controller: VerifyController, state: VerifyController.State) {
    Canvas(Modifier.size(PASSED_TICK_SIZE)) { drawSuccessTick(this, FRAMED, Color.White) }
    Text(
        stringResource(R.string.verify_passed_title),
        style = MaterialTheme.typography.displaySmall,
    )
    // Only a Passed state may reach here; any other state makes the cast throw.
    val passed = state as VerifyController.State.Passed
    // The body follows the recorded outcome and whether the result has landed yet.
    val bodyRes = when (passed.outcome) {
        // The when is used as a value, so it must cover every Outcome; a new outcome will not
        // compile until it gets a body here.
        VerifyController.Outcome.ENROLLED ->
            if (passed.landed) R.string.verify_passed_body else R.string.verify_passed_pending
        VerifyController.Outcome.RENEWED ->
            if (passed.landed) R.string.renew_passed_body else R.string.renew_passed_pending
    }
    Text(
        stringResource(bodyRes),
        style = MaterialTheme.typography.bodyLarge,
    )
    // With no account, neither the username nor the password line appears; a null username alone
    // skips just that line.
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
        Text(
            card,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
    // Done is the only action here; unlike the other phases, this screen has no cancel button.
    Button(onClick = { controller.done() }) {
        Text(stringResource(R.string.verify_done))
    }
}

@Composable private fun HeldElsewhereContent(controller: VerifyController) {
    // A dead end: name the situation and offer only a way out.
    Text(stringResource(R.string.verify_held_elsewhere_title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.verify_held_elsewhere_body, brandName()), style = MaterialTheme.typography.bodyMedium)
    CancelButton(controller)
}

@Composable private fun FailedContent(state: VerifyController.State, controller: VerifyController) {
    // Only a Failed state may be passed; any other state throws ClassCastException here.
    val failed = state as VerifyController.State.Failed
    // In the neutral case failed.advice is never read.
    if (failed.neutral) {
        // Identical copy every time, with no advice about the cause.
        Text(stringResource(R.string.verify_failed_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.verify_failed_neutral), style = MaterialTheme.typography.bodyLarge)
    } else {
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
        Text(stringResource(R.string.verify_try_again))
    }
    if (failed.settling) LinearProgressIndicator(Modifier.fillMaxWidth())
    CancelButton(controller)
}
