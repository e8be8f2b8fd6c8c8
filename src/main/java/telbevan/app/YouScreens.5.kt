package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.TextSigner
import telbevan.app.vault.AccountKind
import telbevan.app.verify.DonationsSection
import telbevan.app.verify.DonationSettings
import telbevan.app.you.Load
import telbevan.app.you.YouController

/** Keys on the identity card, connected apps and the donations section. */
@Composable
private fun Security(
    snapshot: IdentitySnapshot,
    cardAddress: String,
    thisKey: String,
    door: AccountKind,
    signer: AccountSigner?,
    you: YouController,
    donations: DonationSettings,
) {
    Text(stringResource(R.string.you_security), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.security_keys), style = MaterialTheme.typography.titleMedium)
    // The card's main authority comes first, then its extra authorities; with no card the list is
    // empty.
    val keys = snapshot.card?.let { listOf(it.authority) + it.extraAuthorities } ?: emptyList()
    // Key names are only needed once the card lists a key other than this device's.
    LaunchedEffect(thisKey, keys.size) {
        if (keys.any { it != thisKey }) {
            signer?.let { you.loadKeyNames(it) }
        }
    }
    for (key in keys) {
        Text(keyLabel(key, thisKey, door, you.kinds), style = MaterialTheme.typography.bodyMedium)
    }

    var showDetails by remember { mutableStateOf(false) }
    // Back is taken over only while details are open, so it closes them instead of leaving the
    // screen.
    BackHandler(showDetails) { showDetails = false }
    TextButton(onClick = { showDetails = !showDetails }) {
        Text(stringResource(if (showDetails) R.string.security_details_hide else R.string.security_details))
    }
    if (showDetails) {
        Text(stringResource(R.string.identity_card_label), style = MaterialTheme.typography.labelSmall)
        Text(cardAddress, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        for (key in keys) {
            Text(keyLabel(key, thisKey, door, you.kinds), style = MaterialTheme.typography.labelSmall)
            Text(key, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        }
    }

    // Connected apps and donations need a signer; with none, only the keys are shown.
    if (signer == null) return

    Text(stringResource(R.string.security_apps), style = MaterialTheme.typography.titleMedium)
    LaunchedEffect(signer.address) {
        // Loading only from Idle means recomposing or returning here does not refetch an already
        // loaded or failed list.
        if (you.apps == Load.Idle) you.loadApps(signer)
    }
    when (val apps = you.apps) {
        is Load.Ready -> {
            if (apps.value.isEmpty()) {
                Text(stringResource(R.string.security_apps_none), style = MaterialTheme.typography.bodySmall)
            }
            for (app in apps.value) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the name column the leftover width, keeping the revoke
                    // button at the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            app.appName ?: stringResource(R.string.security_app_unnamed),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        if (app.cardShown) {
                            Text(
                                stringResource(R.string.security_app_card_shown),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    TextButton(onClick = { you.revokeApp(signer, app.integration) }) {
                        Text(stringResource(R.string.security_app_revoke))
                    }
                }
            }
        }
        else -> LoadNote(apps) { you.loadApps(signer, true) }
    }

    // The check button appears only for hardware signers, and only while the donations section is
    // still Hidden.
    if (signer.hardware && donations.state == DonationSettings.State.Hidden) {
        TextButton(onClick = { donations.load(signer as TextSigner) }) {
            Text(stringResource(R.string.donations_check))
        }
    }
    // The cast throws ClassCastException unless every signer that reaches this line is a
    // TextSigner.
    DonationsSection(donations, signer as TextSigner)
}
