/*
 * Formats token amounts and counts for display, and draws the home-screen panels for a pending
 * rotation and a pending recovery. Amounts go through BigDecimal and BigInteger built from decimal
 * strings, so no floating point is involved. RotationAlert shows a live countdown using
 * rememberNowSeconds and duration, then hands off to CancelRotation. CancelRotation reads
 * CancelController.state on each composition to pick its text and buttons, which call onCheck,
 * cancel.cancel or cancel.clear. RecoveryPanel draws a PendingRecovery.State.Waiting and calls
 * finish on its PendingRecovery.
 */
package telbevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import telbevan.app.ffi.PendingRotation
import telbevan.app.ffi.RotationTier
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.rotation.CancelController
import telbevan.app.signer.TransactionSigner
import telbevan.app.verify.PendingRecovery

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Limits how many fraction digits tokens shows, however many decimals the token has.
 */
private const val MAX_TOKEN_DIGITS = 9

/** Exact token amount with at most MAX_TOKEN_DIGITS fraction digits, rounded down — no floats. */
fun tokens(baseUnits: ULong, decimals: Int): String {
    // Decimals outside 0..9 are clamped for display only, so 12 shows 9 digits and a negative
    // value shows none; the scaling below still uses the raw decimals.
    val maxDigits = decimals.coerceIn(0, MAX_TOKEN_DIGITS)
    // Building from the decimal string keeps ULong values above Long.MAX_VALUE exact. For example,
    // 1234567891234 base units at 12 decimals is 1.234567891234, cut to 1.234567891, and stripping
    // the zeros removes any padding the scale added.
    val exact = BigDecimal(baseUnits.toString())
        .movePointLeft(decimals)
        .setScale(maxDigits, RoundingMode.DOWN)
        .stripTrailingZeros()
    // NumberFormat shows at most three fraction digits by default and rounds half-even, so
    // 1.234567891 would print as 1.235. Raising the limit to maxDigits prints the value already
    // cut above, with the locale's grouping and decimal separator.
    val format = NumberFormat.getNumberInstance(Locale.getDefault())
    format.maximumFractionDigits = maxDigits
    return format.format(exact)
}

/**
 * Shows the full precision with no locale grouping or truncation. toPlainString avoids exponent
 * form, which stripTrailingZeros can produce: 1000 at 0 decimals strips to 1E+3 but prints as
 * 1000.
 */
fun tokensPlain(baseUnits: ULong, decimals: Int): String =
    BigDecimal(baseUnits.toString()).movePointLeft(decimals).stripTrailingZeros().toPlainString()

/**
 * Formats with the default locale's digit grouping.
 */
fun count(value: Long): String =
    NumberFormat.getNumberInstance(Locale.getDefault()).format(value)

/**
 * Going through BigInteger means values above Long.MAX_VALUE are not read as negative longs.
 */
fun count(value: ULong): String =
    NumberFormat.getNumberInstance(Locale.getDefault()).format(BigInteger(value.toString()))

@Composable
fun rememberNowSeconds(periodMillis: Long = 1_000): Long {
    // Holds whole seconds since the epoch. remember keeps the state across recompositions, and the
    // initial value gives the first frame a real time before the effect runs.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    // Keyed on periodMillis, so a new period restarts the loop. The effect is cancelled when the
    // caller leaves composition, which ends the otherwise endless loop at delay.
    LaunchedEffect(periodMillis) {
        while (true) {
            now.longValue = System.currentTimeMillis() / 1_000
            delay(periodMillis)
        }
    }
    // Reading longValue during composition subscribes the caller, so it recomposes on each tick.
    return now.longValue
}

private const val MINUTE = 60L
private const val HOUR = 60 * MINUTE
private const val DAY = 24 * HOUR

/**
 * A countdown in the single largest unit that fits, rounded down.
 */
@Composable
fun duration(seconds: Long): String {
    // A negative remaining time is clamped to zero and shows as zero seconds.
    val s = seconds.coerceAtLeast(0)
    // Picks the first unit that fits and divides down. For example, 90061 s gives 1 day and 7199 s
    // gives 1 hour, never 1 hour 59 minutes. The count also selects the plural form.
    return when {
        s >= DAY -> {
            val days = (s / DAY).toInt()
            pluralStringResource(R.plurals.wait_days, days, days)
        }
        s >= HOUR -> {
            val hours = (s / HOUR).toInt()
            pluralStringResource(R.plurals.wait_hours, hours, hours)
        }
        s >= MINUTE -> {
            val minutes = (s / MINUTE).toInt()
            pluralStringResource(R.plurals.wait_minutes, minutes, minutes)
        }
        else -> {
            val secs = s.toInt()
            pluralStringResource(R.plurals.wait_seconds, secs, secs)
        }
    }
}

/** Warning panel for a pending FAST rotation, with a way to cancel it. */
@Composable
fun RotationAlert(
    rotation: PendingRotation,
    snapshot: IdentitySnapshot,
    cancel: CancelController,
    signer: TransactionSigner?,
    hardware: Boolean,
    onCheck: (address: String) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.rotation_alert_title),
                style = MaterialTheme.typography.titleMedium,
            )

            // Only the FAST tier adds a body. For any other tier the panel shows just the title.
            when (rotation.tier) {
                RotationTier.FAST -> {
                    Text(
                        stringResource(R.string.rotation_alert_body_fast),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Computed on every tick so the countdown stays live.
                    val now = rememberNowSeconds()
                    // Both values are in epoch seconds. A difference of 3700 shows "1 hour", and
                    // zero or less shows the passed-deadline text.
                    val remaining = rotation.effectiveAt - now
                    val deadline = if (remaining > 0)
                        stringResource(R.string.rotation_alert_deadline, duration(remaining))
                    else
                        stringResource(R.string.rotation_alert_deadline_passed)
                    Text(deadline, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stringResource(R.string.rotation_alert_target),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        rotation.target,
                        style = MaterialTheme.typography.bodySmall
                            .copy(fontFamily = FontFamily.Monospace),
                    )
                    // Cancel controls appear only when the snapshot has an identity address;
                    // without one the alert is warning-only.
                    snapshot.identityAddress?.let { identity ->
                        CancelRotation(
                            cancel = cancel,
                            identityAddress = identity,
                            signer = signer,
                            hardware = hardware,
                            onCheck = onCheck,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CancelRotation(
    cancel: CancelController,
    identityAddress: String,
    signer: TransactionSigner?,
    hardware: Boolean,
    onCheck: (address: String) -> Unit,
) {
    // Binding the state to a local lets the is-branches smart-cast to read identity, scanToken and
    // the other fields.
    when (val state = cancel.state) {
        CancelController.State.Idle,
        CancelController.State.ScanExpired,
        -> {
            // Idle and ScanExpired share the check button and differ only in the message above it.
            if (state == CancelController.State.ScanExpired) {
                Text(
                    stringResource(R.string.rotation_cancel_scan_expired),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    stringResource(R.string.rotation_cancel_two_steps),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabled without a signer. The check callback receives the identity shown in this
            // alert.
            Button(
                onClick = { onCheck(identityAddress) },
                enabled = signer != null,
            ) { Text(stringResource(R.string.rotation_cancel_check_button)) }
        }

        is CancelController.State.Checked -> {
            Text(
                stringResource(R.string.rotation_cancel_checked),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Enabled only when the checked identity matches the one on screen, so a scan token
            // obtained for another identity is not used here. The identity and scanToken come from
            // the Checked state, not from identityAddress.
            Button(
                onClick = { signer?.let { cancel.cancel(state.identity, state.scanToken, it) } },
                enabled = signer != null && state.identity == identityAddress,
            ) { Text(stringResource(R.string.rotation_cancel_button)) }
        }

        CancelController.State.Working -> {
            Text(
                stringResource(R.string.rotation_cancel_working),
                style = MaterialTheme.typography.bodyMedium,
            )
            // With a hardware signer, an extra line tells the user about the device step while the
            // cancel is working.
            if (hardware) {
                Text(
                    stringResource(R.string.rotation_cancel_ledger),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        is CancelController.State.RelayerUnavailable -> {
            Text(
                stringResource(R.string.rotation_cancel_relayer_down, brandName()),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Retries with the same identity and scanToken carried in the RelayerUnavailable
            // state.
            Button(
                onClick = { signer?.let { cancel.cancel(state.identity, state.scanToken, it) } },
                enabled = signer != null,
            ) { Text(stringResource(R.string.rotation_cancel_retry)) }
        }

        is CancelController.State.Sent -> {
            // An error takes precedence over landed. Otherwise a sent but unlanded cancel shows
            // its signature.
            Text(
                when {
                    state.error != null ->
                        stringResource(R.string.rotation_cancel_chain_refused, state.error)
                    state.landed -> stringResource(R.string.rotation_cancel_landed)
                    else -> stringResource(R.string.rotation_cancel_pending, state.signature)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // Dismissable only while the cancel has not landed.
            if (!state.landed) {
                // clear on the controller drops the Sent state so the user can try again.
                TextButton(onClick = { cancel.clear() }) {
                    Text(stringResource(R.string.rotation_cancel_retry))
                }
            }
        }

        is CancelController.State.Device -> {
            // A device problem is shown through LedgerProblemText, and retry clears the controller
            // state.
            LedgerProblemText(state.problem)
            TextButton(onClick = { cancel.clear() }) {
                Text(stringResource(R.string.rotation_cancel_retry))
            }
        }

        is CancelController.State.Failed -> {
            Text(
                stringResource(R.string.rotation_cancel_failed, state.reason),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { cancel.clear() }) {
                Text(stringResource(R.string.rotation_cancel_retry))
            }
        }
    }
}

/**
 * A pending recovery: when it takes effect, the identity, any problem, and a
 * button to finish it.
 */
@Composable
fun RecoveryPanel(pendingRecovery: PendingRecovery, waiting: PendingRecovery.State.Waiting) {
    Text(
        stringResource(R.string.recovery_pending_title),
        style = MaterialTheme.typography.titleMedium,
    )
    // effectiveAt is in seconds, and multiplying by 1_000L as a Long gives Date its milliseconds.
    // A null time shows the unknown-time text instead.
    Text(
        waiting.effectiveAt?.let { seconds ->
            stringResource(
                R.string.recovery_pending_when,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(seconds * 1_000L)),
            )
        } ?: stringResource(R.string.recovery_pending_unknown),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        stringResource(R.string.identity_card_label),
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        waiting.identity,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    // The problem text is shown only when the waiting state carries one.
    waiting.problem?.let { problem ->
        Text(
            stringResource(R.string.recovery_failed, problem),
            color = MaterialTheme.colorScheme.error,
        )
    }
    if (waiting.working) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // Disabled while working, so finish cannot be started again while a previous call is still in
    // progress.
    Button(onClick = { pendingRecovery.finish() }, enabled = !waiting.working) {
        Text(stringResource(R.string.recovery_finish_button))
    }
}
