package telbevan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.you.JurySeat
import telbevan.app.you.Load
import telbevan.app.you.VerifiedState
import java.text.SimpleDateFormat
import java.util.Date

// Jury seat rows of the Activity section; each opens its task.
@Composable
private fun ActivitySeats(shell: AppShell, seats: List<JurySeat>) {
    if (seats.isEmpty()) {
        Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
    }
    for (seat in seats) {
        val label =
            if (seat.bucket == "submitted") {
                stringResource(R.string.activity_seat_submitted, seat.sourceType)
            } else {
                stringResource(R.string.activity_seat_staked, seat.sourceType)
            }
        // Keyed on shell and seat so each row keeps one click lambda across recompositions.
        val open = remember(shell, seat) { { shell.openPath("/jury/tasks/${seat.taskId}") } }
        PlaceLink(label, open)
    }
}

/**
 * A titled activity section: shows [content] for a ready value, the shared [LoadNote] (with a
 * Retry where applicable) for anything else.
 */
@Composable
private fun <T> ActivityList(
    title: String,
    load: Load<T>,
    onRetry: () -> Unit,
    content: @Composable (T) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    if (load is Load.Ready) {
        content(load.value)
    } else {
        LoadNote(load, onRetry)
    }
}

/** Plain-text note for the non-ready load states, with Retry for a missing device or a failure. */
@Composable
fun LoadNote(load: Load<*>, onRetry: () -> Unit) {
    when (load) {
        Load.Idle, Load.Loading ->
            Text(stringResource(R.string.profile_reading), style = MaterialTheme.typography.bodySmall)

        // There is no Retry here; only a missing device or a failure offers one.
        Load.NeedsPass ->
            Text(stringResource(R.string.load_needs_pass), style = MaterialTheme.typography.bodySmall)

        Load.NeedsDevice -> {
            Text(stringResource(R.string.load_needs_device), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
        }

        is Load.Failed -> {
            Text(stringResource(R.string.load_failed, load.reason), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
        }

        is Load.Ready -> Unit
    }
}

/** The verification row: the attestation's expiry date, how long it is good for, or its lapse. */
@Composable
fun verifiedLine(snapshot: IdentitySnapshot): String {
    val verification = snapshot.verification
    if (verification == null) {
        // No verification: unknown when the validity window is not known either, otherwise none.
        return if (snapshot.verificationValiditySeconds == null) {
            stringResource(R.string.identity_verification_unknown)
        } else {
            stringResource(R.string.identity_verification_none)
        }
    }
    // A verification that exists but is not unique-human reads as revoked, before any date is
    // shown.
    if (!verification.uniqueHuman) {
        return stringResource(R.string.identity_verification_revoked)
    }
    val date =
        SimpleDateFormat("d MMM", LocalLocale.current.platformLocale).format(Date(verification.expiry * 1000L))
    // The state is measured against when the snapshot was fetched, not the current clock, so it
    // matches the data shown.
    return when (val state = VerifiedState.of(verification.expiry, snapshot.fetchedAtSeconds)) {
        VerifiedState.Lapsed -> stringResource(R.string.verified_lapsed, date)
        is VerifiedState.Days ->
            pluralStringResource(R.plurals.verified_days, state.days, date, state.days)
        is VerifiedState.Hours ->
            pluralStringResource(R.plurals.verified_hours, state.hours, date, state.hours)
    }
}
