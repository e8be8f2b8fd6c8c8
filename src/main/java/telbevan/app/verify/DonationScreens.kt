/*
 * Shows the data-donation consent prompt and the settings section where past donations can be
 * counted and deleted. DonationPrompt renders the Donate state from VerifyController. It keeps the
 * attribute consent, tone and age band locally, passes them to DonationDetails and its pickers as
 * values plus setters, and hands them to controller.donate only when consent is ticked.
 * DonationsSection loads DonationSettings for software keys and walks through a two-step delete:
 * askDelete first, then keep or delete with the key. The small helpers turn policy numbers into
 * plural day and month phrases.
 */
package telbevan.app.verify

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import telbevan.app.R
import telbevan.app.brandName
import telbevan.app.signer.TextSigner

/** Data donation defaults to off, and the optional attributes default to "not given". */
@Composable
fun DonationPrompt(
    controller: VerifyController,
    state: VerifyController.State.Donate,
) {
    // These are saved with rememberSaveable, so they survive recreation of the screen. Tone and
    // age band keep their values while the checkbox is off, but they are only sent when it is on.
    var giveAttributes by rememberSaveable { mutableStateOf(false) }
    var tone by rememberSaveable { mutableStateOf<Int?>(null) }
    var ageBand by rememberSaveable { mutableStateOf<String?>(null) }

    // The policy supplies every number on this screen: session cap, interval, retention months
    // and, in the details, erasure days.
    val policy = state.status

    Text(
        text = stringResource(R.string.donation_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.donation_intro, brandName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // maxSessions is passed as text and the interval as a plural phrase. For example, 3 and 30
    // give "3" and the 30-days form of donation_days.
    Text(
        text = stringResource(
            R.string.donation_case,
            policy.maxSessions.toString(),
            days(policy.intervalDays),
        ),
        style = MaterialTheme.typography.bodyMedium,
    )

    Term(R.string.donation_kept_title, stringResource(R.string.donation_kept_body))
    // atMost(12) yields the fixed one-year wording; any other count, such as 6, uses the months
    // plural with that number.
    Term(
        R.string.donation_how_long_title,
        stringResource(R.string.donation_how_long_body, atMost(policy.retentionMonths)),
    )
    Term(R.string.donation_for_what_title, stringResource(R.string.donation_for_what_body))
    Term(R.string.donation_never_title, stringResource(R.string.donation_never_body))

    var showDetails by rememberSaveable { mutableStateOf(false) }
    // Back only has this meaning while the details are open: it closes them instead of leaving the
    // screen. With details hidden, back falls through to the normal handling.
    BackHandler(enabled = showDetails) { showDetails = false }
    TextButton(onClick = { showDetails = !showDetails }) {
        Text(
            stringResource(
                if (showDetails) R.string.donation_details_hide else R.string.donation_details,
            ),
        )
    }
    // All choices live in this function, not in DonationDetails. Hiding the details therefore
    // leaves the ticked consent, tone and age band intact.
    if (showDetails) {
        DonationDetails(
            policy = policy,
            withAttributes = giveAttributes,
            onAttributes = { giveAttributes = it },
            tone = tone,
            onTone = { tone = it },
            ageBand = ageBand,
            onAgeBand = { ageBand = it },
        )
    }

    // The when is an expression over the enum, so it must cover every DonationProblem. A new
    // constant will not compile until it gets a message here.
    state.problem?.let { problem ->
        val message = when (problem) {
            VerifyController.DonationProblem.OUTDATED -> stringResource(R.string.donation_outdated)
            VerifyController.DonationProblem.NOT_YOURS -> stringResource(R.string.donation_not_yours)
            VerifyController.DonationProblem.TOO_LATE -> stringResource(R.string.donation_too_late)
            VerifyController.DonationProblem.RETRY -> stringResource(R.string.donation_failed)
        }
        Problem(message)
    }

    // For these problems only skipping the donation is offered.
    val recorded = state.problem == VerifyController.DonationProblem.NOT_YOURS ||
        state.problem == VerifyController.DonationProblem.TOO_LATE
    // The early return leaves out the progress bar and the Not now / Give buttons, so Continue is
    // the only action.
    if (recorded) {
        Button(onClick = { controller.skipDonation() }) { Text(stringResource(R.string.donation_continue)) }
        return
    }

    // While working, both buttons are disabled and the give label switches to saving, so a second
    // donate or notNow cannot start mid-request.
    if (state.working) LinearProgressIndicator(Modifier.fillMaxWidth())
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = { controller.notNow() },
            modifier = Modifier.weight(1f),
            enabled = !state.working,
        ) { Text(stringResource(R.string.donation_not_now)) }
        // With consent off, null is sent even if a tone or band was picked earlier. With consent
        // on, either field may still be null, meaning not given.
        Button(
            onClick = {
                controller.donate(
                    if (giveAttributes) {
                        DonationAttributes(tone, ageBand)
                    } else {
                        null
                    },
                )
            },
            modifier = Modifier.weight(1f),
            enabled = !state.working,
        ) {
            Text(
                stringResource(if (state.working) R.string.donation_saving else R.string.donation_give),
            )
        }
    }
}

/**
 * This panel holds no state of its own: it draws the values it is given and reports every change
 * through the callbacks.
 */
@Composable
private fun DonationDetails(
    policy: DonationStatus,
    withAttributes: Boolean,
    onAttributes: (Boolean) -> Unit,
    tone: Int?,
    onTone: (Int?) -> Unit,
    ageBand: String?,
    onAgeBand: (String?) -> Unit,
) {
    Term(R.string.donation_where_title, stringResource(R.string.donation_where_body))
    Term(R.string.donation_who_title, stringResource(R.string.donation_who_body))
    Term(
        R.string.donation_withdraw_title,
        stringResource(R.string.donation_withdraw_body, days(policy.erasureDays)),
    )

    Text(stringResource(R.string.donation_adults), style = MaterialTheme.typography.bodySmall)
    Text(stringResource(R.string.donation_decline_note), style = MaterialTheme.typography.bodySmall)

    /* Clicking the words toggles the box. */
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = withAttributes, role = Role.Checkbox, onValueChange = onAttributes),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The onCheckedChange is null so only the row's toggleable handles clicks and
        // accessibility. The box just mirrors withAttributes, and a tap is never handled twice.
        Checkbox(checked = withAttributes, onCheckedChange = null)
        Column {
            Text(
                stringResource(R.string.donation_attributes_consent),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                stringResource(R.string.donation_attributes_explain),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The pickers appear only while consent is ticked. Unticking hides them but does not reset
    // tone or ageBand in the caller.
    if (withAttributes) {
        TonePicker(tone, onTone)
        AgeBandPicker(ageBand, onAgeBand)
    }
}

/**
 * n is used twice: to pick the plural form and as the number inside the text.
 */
@Composable
private fun days(n: Int): String =
    pluralStringResource(R.plurals.donation_days, n, n)

private const val MONTHS_PER_YEAR = 12

/**
 * Only exactly 12 months gets the one-year wording. 24 still reads as 24 months through the
 * plural.
 */
@Composable
private fun atMost(months: Int): String =
    if (months == MONTHS_PER_YEAR) {
        stringResource(R.string.donation_one_year)
    } else {
        pluralStringResource(R.plurals.donation_months, months, months)
    }

/**
 * The title is a resource id resolved here. The body arrives already formatted, so callers can
 * insert numbers such as days or months.
 */
@Composable
private fun Term(title: Int, body: String) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        Text(body, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Problem(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Ten skin tone swatches, shown in rows of five. */
private const val SWATCHES_PER_ROW = 5

/**
 * These are ARGB colour values as Long, read with Color(Long). The swatch at index i stands for
 * tone i + 1, so the tones run from 1 to 10.
 */
private val MONK_SWATCHES = listOf(
    0xFFF6EDE4,
    0xFFF3E7DB,
    0xFFF7EAD0,
    0xFFEADABA,
    0xFFD7BD96,
    0xFFA07E56,
    0xFF825C43,
    0xFF604134,
    0xFF3A312A,
    0xFF292420,
)

@Composable
private fun TonePicker(tone: Int?, onTone: (Int?) -> Unit) {
    Text(stringResource(R.string.donation_tone_label), style = MaterialTheme.typography.titleSmall)
    // Chunking indices 0..9 by five gives two rows: 0..4 and 5..9.
    MONK_SWATCHES.indices.chunked(SWATCHES_PER_ROW).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            row.forEach { index ->
                val value = index + 1
                val selected = tone == value
                val description = stringResource(R.string.donation_tone, value)
                // Tapping the selected swatch clears the tone back to null; tapping another
                // selects it. For example, with tone 3, tapping index 2 (value 3) calls
                // onTone(null).
                val chooseOrForget = { if (selected) onTone(null) else onTone(value) }
                Box(
                    Modifier
                        .size(36.dp)
                        .border(
                            width = if (selected) 3.dp else 1.dp,
                            color = if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.outline
                            },
                            shape = CircleShape,
                        )
                        .background(Color(MONK_SWATCHES[index]), CircleShape)
                        .selectable(
                            selected = selected,
                            onClick = chooseOrForget,
                            role = Role.RadioButton,
                        )
                        .semantics {
                            contentDescription = description
                        },
                )
            }
        }
    }
    // This line repeats the current choice in words, or shows the none text while tone is null.
    Text(
        text = if (tone == null) {
            stringResource(R.string.donation_tone_none)
        } else {
            stringResource(R.string.donation_tone, tone)
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Every entry of DonationAttributes.AGE_BANDS needs a key here. getValue below throws
 * NoSuchElementException for a band missing from this map.
 */
private val AGE_BAND_WORDS = mapOf(
    "18-24" to R.string.donation_age_18_24,
    "25-34" to R.string.donation_age_25_34,
    "35-44" to R.string.donation_age_35_44,
    "45-54" to R.string.donation_age_45_54,
    "55-64" to R.string.donation_age_55_64,
    "65+" to R.string.donation_age_65_plus,
)

@Composable
private fun AgeBandPicker(band: String?, onBand: (String?) -> Unit) {
    Text(stringResource(R.string.donation_age_label), style = MaterialTheme.typography.titleSmall)
    // null is put first so that not given is a selectable option. Unlike the tone swatches,
    // tapping the chosen option sends the same value again and does not clear it.
    listOf<String?>(null)
        .plus(DonationAttributes.AGE_BANDS)
        .forEach { option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = band == option, onClick = { onBand(option) }, role = Role.RadioButton),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The onClick is null because the row's selectable handles the tap and the radio
                // role. The button only shows the state.
                RadioButton(selected = band == option, onClick = null)
                Text(
                    stringResource(
                        if (option == null) R.string.donation_age_none else AGE_BAND_WORDS.getValue(option),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
}

/**
 * Shows the user's donations and lets them be deleted.
 */
@Composable
fun DonationsSection(settings: DonationSettings, key: TextSigner) {
    /* Only software keys load the donation state. */
    if (!key.hardware) {
        // The address is the effect key, so load runs again when a different key is shown.
        // Hardware keys never call load here.
        val address = key.address
        LaunchedEffect(address) { settings.load(key) }
    }

    val state = settings.state
    // Hidden and Loading draw nothing. The cast that follows relies on Ready being the only other
    // state and would throw for any new one.
    if (state is DonationSettings.State.Hidden || state is DonationSettings.State.Loading) return
    state as DonationSettings.State.Ready
    // The section stays empty when there are no donations, no note from a past delete and no
    // failure.
    if (state.donations <= 0 && state.note == null && !state.failed) return

    HorizontalDivider()
    Text(stringResource(R.string.donation_settings_title), style = MaterialTheme.typography.titleMedium)

    // The note reports an earlier delete: Erased carries no number, while Pending shows the days
    // left through the days plural.
    when (val note = state.note) {
        null -> {}
        DonationSettings.Note.Erased -> Text(
            stringResource(R.string.donation_settings_deleted_erased),
            style = MaterialTheme.typography.bodyMedium,
        )
        is DonationSettings.Note.Pending -> Text(
            stringResource(R.string.donation_settings_deleted_pending, days(note.days)),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    if (state.donations > 0) {
        Text(
            pluralStringResource(R.plurals.donation_settings_count, state.donations, state.donations),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The confirming flag selects the second step. Keep and Delete are both disabled while a
        // request is working, and only Delete passes the key on.
        if (state.confirming) {
            Text(
                stringResource(R.string.donation_settings_delete_confirm, days(state.erasureDays)),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { settings.keep() }, enabled = !state.working) {
                    Text(stringResource(R.string.donation_settings_keep))
                }
                Button(onClick = { settings.delete(key) }, enabled = !state.working) {
                    Text(
                        stringResource(
                            if (state.working) R.string.donation_saving else R.string.donation_settings_delete,
                        ),
                    )
                }
            }
        } else {
            // This first press only calls askDelete; nothing is removed until Delete is pressed in
            // the confirm row.
            OutlinedButton(onClick = { settings.askDelete() }) {
                Text(stringResource(R.string.donation_settings_delete))
            }
        }
    }

    // The failure text is shown even when the count is zero, which is why a failed state alone
    // keeps the section visible.
    if (state.failed) Problem(stringResource(R.string.donation_settings_failed))
}
