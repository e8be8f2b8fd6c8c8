package telbevan.app.verify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import telbevan.app.R
import telbevan.app.UsernameForm
import telbevan.app.UsernameProblem
import telbevan.app.brandName
import telbevan.app.verify.VerifyController.State

/**
 * Recovery of an account, either by the card's address or by username. The entered text is reset
 * whenever the mode is switched.
 */
@Composable
private fun RecoverScreen(
    state: State.RecoverWhich,
    controller: VerifyController
) {
    // Keyed on byAddress, so switching mode starts a fresh, empty entry, while the text still
    // survives recreation within one mode.
    var input by rememberSaveable(state.byAddress) { mutableStateOf("") }
    val onAddress = state.byAddress

    Text(stringResource(R.string.recover_title), style = MaterialTheme.typography.headlineSmall)

    Text(
        if (onAddress) stringResource(R.string.recover_which_body)
        else stringResource(R.string.recover_username_body, brandName()),
        style = MaterialTheme.typography.bodyMedium
    )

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
    // This flag comes from the controller's state, not from local checks on the text being typed.
    if (state.invalid) {
        Text(stringResource(R.string.recover_which_invalid), color = MaterialTheme.colorScheme.error)
    }

    Button(
        onClick = {
            if (onAddress) controller.recoverCard(input) else controller.recoverUsername(input)
        },
        // Only offered once something has been entered.
        enabled = input.isNotEmpty(),
        content = { Text(stringResource(R.string.continue_button)) }
    )

    // Flips the mode through the controller. The new byAddress value then changes the key above
    // and clears the entry.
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
    UsernameForm(
        title = stringResource(R.string.enrol_username_title),
        body = stringResource(R.string.enrol_username_body),
        problem = when {
            // Checked in this order so only one problem shows, and a taken name wins over invalid
            // or offline.
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.offline -> UsernameProblem.OFFLINE
            else -> null
        },
        taken = state.taken,
        checking = state.checking,
        actionLabel = stringResource(R.string.username_continue_button),
        onSubmit = controller::useUsername,
        check = controller.usernameLookup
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
    UsernameForm(
        title = stringResource(R.string.claim_username_title),
        body = stringResource(
            if (state.required) R.string.claim_username_body_password
            else R.string.claim_username_body
        ),
        problem = when {
            // Same precedence as enrolment: taken first, then invalid, then failed.
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.failed -> UsernameProblem.FAILED
            else -> null
        },
        taken = state.taken,
        checking = state.working,
        actionLabel = stringResource(R.string.claim_username_button),
        onSubmit = controller::claimUsername,
        check = controller.usernameLookup
    )
    // A required username offers no way past this screen. Skip is also disabled while a claim is
    // in progress.
    if (!state.required) {
        TextButton(
            onClick = { controller.skipUsername() },
            enabled = !state.working,
            content = { Text(stringResource(R.string.claim_username_skip)) }
        )
    }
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
    Text(
        stringResource(introTitle(state.purpose)),
        style = MaterialTheme.typography.headlineSmall
    )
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
        // Enrolling shows only the headline, with no explanatory paragraph.
        Purpose.ENROLL -> Unit
    }
    CheckIntro()
    StartButton(controller)
    PicturesNote()
    CancelButton(controller)
}
