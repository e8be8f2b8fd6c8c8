/*
 * Renders a username form whose status line shows either a problem reported for a submitted name
 * or, when a lookup function is given, the result of a debounced live check. Each edit updates
 * name, which restarts the live-check effect; that effect writes live, and name and live together
 * decide the status line and whether the button is enabled. A reported problem takes precedence
 * over the live result while it still matches the box. The caller drives working, which disables
 * both field and button and shows a progress bar.
 */
package telbevan.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import telbevan.app.account.LiveUsername
import telbevan.app.account.UsernameLive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The username box with its rules, the reported problem or live check, and a submit button.
 *
 * Live checking is on when the caller hands over a [lookup].
 */
@Composable
fun UsernameForm(
    title: String,
    body: String,
    problem: UsernameProblem?,
    rejected: String?,
    working: Boolean,
    button: String,
    onSubmit: (String) -> Unit,
    lookup: ((String) -> Boolean)? = null,
) {
    // Survives configuration changes and starts from the rejected name so it can be edited, or
    // empty when nothing was rejected.
    var name by rememberSaveable { mutableStateOf(rejected ?: "") }
    // Plain remember, so this resets to Quiet on recreation and the effect below recomputes it
    // from name.
    var live by remember { mutableStateOf<LiveUsername>(LiveUsername.Quiet) }

    // Debounced live check; the lookup itself runs off the main thread.
    if (lookup != null) {
        // Keyed on name, so every edit cancels the running coroutine, including a pending delay or
        // lookup, and starts over; only a name left unchanged for 400 ms reaches the lookup.
        LaunchedEffect(name) {
            live = UsernameLive.typed(name)
            // Any non-Quiet verdict from typed ends the check at once, with no wait or lookup.
            if (live != LiveUsername.Quiet) return@LaunchedEffect
            delay(400)
            // A non-null verdict after the pause also ends the check before any lookup.
            UsernameLive.paused(name)?.let {
                live = it
                return@LaunchedEffect
            }
            live = LiveUsername.Checking
            // runCatching turns a thrown lookup error into a failed Result, so answered receives
            // either the Boolean or the failure instead of the effect crashing.
            val answer = withContext(Dispatchers.IO) { runCatching { lookup(name.trim()) } }
            live = UsernameLive.answered(name, answer)
        }
    }

    Text(title, style = MaterialTheme.typography.headlineSmall)
    Text(body, style = MaterialTheme.typography.bodyMedium)

    // Trimming on every change keeps leading and trailing spaces out of name.
    OutlinedTextField(
        value = name,
        onValueChange = { name = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !working,
        label = { Text(stringResource(R.string.sign_in_username_label)) },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
        ),
        singleLine = true,
    )

    Text(
        stringResource(R.string.username_rules),
        style = MaterialTheme.typography.bodySmall,
    )

    // Whatever the directory said about the name already sent reports on that
    // name alone, not on whatever the box has become.
    val reported = problem?.takeIf { rejected == null || rejected == name.trim() }

    // Example: rejected "ann" with the box now "anna" gives no reported problem, so the live
    // result shows; with rejected null the problem always shows.
    if (reported != null) {
        val text = when (reported) {
            // Names the rejected text when there is one, otherwise the current box.
            UsernameProblem.TAKEN -> stringResource(R.string.username_taken, rejected ?: name)
            UsernameProblem.INVALID -> stringResource(R.string.username_invalid)
            UsernameProblem.OFFLINE -> stringResource(R.string.username_offline, brandName())
            UsernameProblem.FAILED -> stringResource(R.string.username_failed)
        }
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    } else when (val check = live) {
        is LiveUsername.Checking -> Text(
            stringResource(R.string.username_checking),
            style = MaterialTheme.typography.bodyMedium,
        )
        is LiveUsername.Available -> Text(
            stringResource(R.string.username_available, check.name),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        is LiveUsername.Taken -> Text(
            stringResource(R.string.username_taken, check.name),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        LiveUsername.Invalid -> Text(
            stringResource(R.string.username_invalid),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Quiet leaves the status line empty.
        LiveUsername.Quiet -> Unit
    }

    // The button stays disabled while the live check says the name is invalid or taken.
    val refused = reported == null && (live == LiveUsername.Invalid || live is LiveUsername.Taken)

    // Blank names and live Invalid or Taken verdicts disable the button, but a shown reported
    // problem overrides the live verdict, so refused stays false and the same name can be sent
    // again.
    Button(onClick = { onSubmit(name) }, enabled = !working && name.isNotBlank() && !refused) {
        Text(button)
    }
    if (working) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
