package telbevan.app.verify

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import telbevan.app.R
import telbevan.app.appName
import telbevan.app.credentialEntry

/** The top-level verifier screen, covering the hand-off and password-recovery steps. */
@Composable
@Suppress("CyclomaticComplexMethod")
internal fun VerifyScreen(controller: VerifyController, contact: Contact?) {
    // Every emission from the controller's state flow recomposes this screen and selects one
    // branch below.
    val state by controller.state.collectAsState()
    TelbevanTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The column scrolls vertically so that long steps, such as the password form with the
            // keyboard open, stay reachable within the safe drawing area.
            Column(
                modifier =
                    Modifier.safeDrawingPadding()
                        .padding(TelbevanTheme.space3)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(TelbevanTheme.space2),
            ) {
                // Binding the state to s gives a stable value for smart casts. state itself is a
                // delegated property and cannot be smart-cast.
                when (val s = state) {
                    is VerifyController.State.Loading -> {
                        Text(
                            stringResource(R.string.verify_handoff_title),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        CircularProgressIndicator()
                        CancelButton(controller)
                    }
                    is VerifyController.State.HandoffIntro -> {
                        Text(
                            stringResource(R.string.verify_handoff_title),
                            style = MaterialTheme.typography.headlineSmall,
                        )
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
                        // This is the only control in the intro that moves the flow forward. The
                        // fixed 64dp height makes it the largest target on the screen.
                        Button(
                            onClick = { controller.begin() },
                            modifier = Modifier.fillMaxWidth().height(64.dp),
                        ) { Text(stringResource(R.string.verify_handoff_begin)) }
                        PicturesNote()
                        CancelButton(controller)
                    }
                    is VerifyController.State.CheckingHead -> {
                        Text(
                            stringResource(R.string.verify_handoff_title),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(stringResource(R.string.verify_checking_head))
                        CircularProgressIndicator()
                        CancelButton(controller)
                    }
                    is VerifyController.State.HandoffEntropy -> {
                        EntropyStep(
                            title = R.string.verify_handoff_title,
                            instruction = R.string.verify_handoff_entropy,
                        )
                        // This joins moves and keys with " · ". The camera segment is added only
                        // when a contact is known. Each pluralStringResource gets the count twice:
                        // once to choose the form and once to fill the placeholder.
                        Text(
                            pluralStringResource(
                                R.plurals.verify_handoff_moves,
                                s.progress.moves,
                                s.progress.moves,
                            ) + " · " +
                                pluralStringResource(
                                    R.plurals.verify_handoff_keys,
                                    s.progress.keys,
                                    s.progress.keys,
                                ) +
                                if (contact != null) {
                                    " · " +
                                        stringResource(
                                            R.string.verify_camera_usable,
                                            stringResource(
                                                R.string.verify_camera_usable_handoff,
                                                contact.name,
                                            ),
                                        )
                                } else {
                                    ""
                                }
                        )
                        LinearProgressIndicator(
                            progress = {
                                s.progress.fraction.coerceAtLeast(0.02f)
                            },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                        )
                        // nextPlace comes from the current state. onPlaceReady reports back to the
                        // controller, which then emits the next HandoffEntropy progress.
                        CameraPreview(
                            shownPlace = s.nextPlace,
                            onPlaceReady = controller::onPlaceReady,
                        )
                        CancelButton(controller)
                    }
                    is VerifyController.State.SubPhrase ->
                        SubPhraseStep(
                            name = contact?.name,
                            subWords = s.subWords,
                            options = s.options,
                            onChoose = controller::chooseWord,
                            onTypePhrase = controller::showFullPhrase,
                            onCancel = controller::cancel,
                        )
                    is VerifyController.State.HandoffRead ->
                        PhraseReader(
                            words = s.phrase,
                            layPeerManual = s.layPeerManual,
                            name = contact?.name,
                            onOutcome = controller::resolveHandoff,
                            onCancel = controller::cancel,
                        )
                    is VerifyController.State.HandoffDone -> {
                        // The activity is read here during composition, because a composition
                        // local cannot be read from inside the onClick lambda.
                        val launching = LocalActivity.current
                        // passed selects both the title and the body. The button below is the same
                        // in both outcomes.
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
                        // background. With no hosting activity, launching is null and only the
                        // cancel runs.
                        Button(
                            onClick = {
                                controller.cancel()
                                launching?.moveTaskToBack(true)
                            }
                        ) { Text(stringResource(R.string.verify_handoff_back_to_telbevan)) }
                    }
                    is VerifyController.State.HandoffFailed ->
                        Failure(s.kind, appName(), controller::retry)
                    is VerifyController.State.ChoosePassword -> {
                        // Both fields live in plain remember inside this branch. They are cleared
                        // whenever the state leaves ChoosePassword and comes back, and they are
                        // not kept across a configuration change.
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
                        // The NewPassword content type asks autofill to offer saving or generating
                        // a password rather than filling a stored one. ImeAction.Next moves focus
                        // to the confirm field.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier =
                                Modifier.fillMaxWidth()
                                    .credentialEntry()
                                    .semantics { contentType = ContentType.NewPassword },
                            label = { Text(stringResource(R.string.recover_password_new)) },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions =
                                KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Password,
                                    imeAction = ImeAction.Next,
                                ),
                            singleLine = true,
                        )
                        // The same hints as the first field, but Done submits directly so the
                        // keyboard path matches the Save button.
                        OutlinedTextField(
                            value = confirm,
                            onValueChange = { confirm = it },
                            modifier =
                                Modifier.fillMaxWidth()
                                    .credentialEntry()
                                    .semantics { contentType = ContentType.NewPassword },
                            label = { Text(stringResource(R.string.recover_password_confirm)) },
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
                        // A null problem shows no error line. Otherwise each PasswordProblem maps
                        // to exactly one message, and the when stays exhaustive over the enum.
                        s.problem?.let { problem ->
                            Text(
                                when (problem) {
                                    // The literal 8 both picks the plural form and fills the
                                    // number in the message. It is not read from the controller.
                                    VerifyController.PasswordProblem.TOO_SHORT ->
                                        pluralStringResource(R.plurals.recover_password_short, 8, 8)
                                    VerifyController.PasswordProblem.MISMATCH ->
                                        stringResource(R.string.recover_password_mismatch)
                                },
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // This button and the keyboard Done action both send the raw, untrimmed
                        // field text. All validation is left to submitPassword, which reports back
                        // through s.problem.
                        Button(
                            onClick = { controller.submitPassword(password, confirm) }
                        ) { Text(stringResource(R.string.recover_password_save)) }
                        CancelButton(controller)
                    }
                    is VerifyController.State.RecoverEntropy ->
                        EntropyStep(
                            title = R.string.recover_title,
                            instruction = R.string.recover_entropy,
                        )
                    is VerifyController.State.RecoverReady ->
                        Text("…")
                    is VerifyController.State.Failure ->
                        Failure(s.kind, contact?.name, controller::retry)
                }
            }
        }
    }
}
