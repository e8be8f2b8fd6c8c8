package telbevan.app.verify

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import telbevan.app.BackRouting
import telbevan.app.R
import telbevan.app.named

@Composable
private fun outOfTriesContent(controller: VerifyController) {
    // There is no retry on this screen; cancel is the only way out.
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
private fun failedContent(state: VerifyController.State.Unavailable, controller: VerifyController) {
    Text(
        stringResource(R.string.verify_failed_title),
        style = MaterialTheme.typography.headlineSmall
    )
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
    // The reason code line is left out when there is no reason.
    state.reason?.let { reason ->
        Text(
            stringResource(R.string.verify_reason_code, reason),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // No retry is offered for OUTDATED or NO_ACCOUNT.
    if (state.kind != VerifyController.Problem.OUTDATED && state.kind != VerifyController.Problem.NO_ACCOUNT) {
        Button({ controller.retry() }) {
            Text(stringResource(R.string.verify_retry))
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
    // Kept with remember, not rememberSaveable, so an open dialog closes when the activity is
    // recreated.
    var stopDialog by remember { mutableStateOf(false) }
    val check = BackRouting.check(controller.state)

    // Back presses are handled here only while the controller is not idle; at Idle they fall
    // through to the default back behaviour.
    val guarded = controller.state != VerifyController.State.Idle

    BackHandler(enabled = guarded) {
        when (check) {
            // While guarded, STAY still consumes the back press, so nothing happens.
            BackRouting.Check.STAY -> Unit
            BackRouting.Check.CANCEL -> controller.cancel()
            BackRouting.Check.ASK_STOP -> stopDialog = true
            BackRouting.Check.DONE -> controller.done()
            BackRouting.Check.SKIP_DONATION -> controller.skipDonation()
            // Cancels, then sends the app's task to the back.
            BackRouting.Check.LEAVE_HANDOFF -> {
                controller.cancel()
                // With no activity, only the cancel takes effect and the app stays in front.
                activity?.moveTaskToBack(true)
            }
        }
    }

    // The dialog shows only while the routing still asks to stop, so if the state moves on, it
    // disappears even though the flag stays true.
    if (stopDialog && check == BackRouting.Check.ASK_STOP) {
        AlertDialog(
            onDismissRequest = { stopDialog = false },
            title = { Text(stringResource(R.string.verify_back_title)) },
            text = { Text(stringResource(R.string.verify_back_message)) },
            confirmButton = {
                TextButton({
                    // The flag is cleared before cancelling, so a later return to ASK_STOP needs a
                    // fresh back press before the dialog appears again.
                    stopDialog = false
                    controller.cancel()
                }) { Text(stringResource(R.string.verify_back_leave)) }
            },
            dismissButton = { TextButton({ stopDialog = false }) { Text(stringResource(R.string.verify_back_stay)) } }
        )
    }
}

/**
 * This when must cover every Purpose, so a new Purpose needs a title here.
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
