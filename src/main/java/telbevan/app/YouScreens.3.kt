package telbevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.profile.ProfileController
import telbevan.app.profile.ProfileSection
import telbevan.app.signer.AccountSigner
import telbevan.app.you.ActingController
import telbevan.app.you.Load
import telbevan.app.you.YouController

// The Overview screen: own profile, reputation and verification, profile section and groups.
@Composable
private fun Overview(
    shell: AppShell,
    snapshot: IdentitySnapshot,
    card: String?,
    signer: AccountSigner?,
    you: YouController,
    profileController: ProfileController,
    acting: ActingController,
) {
    Text(stringResource(R.string.you_overview), style = MaterialTheme.typography.titleLarge)

    // Every state but Ready shows a LoadNote. Its retry reloads only when a signer is present;
    // with a null signer it does nothing.
    when (val p = you.profile) {
        is Load.Ready -> {
            // A null username shows the no-handle text rather than an empty line.
            val handle = p.value.username?.let { stringResource(R.string.you_handle, it) }
                ?: stringResource(R.string.you_no_handle)
            Text(handle, style = MaterialTheme.typography.titleMedium)
            // A blank bio is skipped entirely so no empty text row is laid out.
            if (p.value.bio.isNotBlank()) {
                Text(p.value.bio, style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> LoadNote(p) { signer?.let { you.load(it, true) } }
    }

    // Both columns carry weight 1f, so they split the row width evenly.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_reputation_label),
                style = MaterialTheme.typography.bodySmall,
            )
            // Falls back to the "none" label when either the reputation or its score is null.
            Text(
                snapshot.reputation?.score?.count() ?: stringResource(R.string.identity_reputation_none),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_verification_label),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                verifiedLine(snapshot),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    ProfileSection(profileController, signer)

    Text(stringResource(R.string.you_places_groups), style = MaterialTheme.typography.titleSmall)
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Any Load state other than Ready, NeedsPass or Failed renders nothing here, so the
        // heading above stands alone until groups resolve.
        when (val g = acting.groups) {
            is Load.Ready -> {
                if (g.value.isEmpty()) {
                    Text(
                        stringResource(R.string.you_groups_none),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    for (group in g.value) {
                        // Groups without a name still get a link, labelled with the unnamed-group
                        // text and addressed by group address.
                        val groupName = group.name ?: stringResource(R.string.acting_unnamed_group)
                        PlaceLink(groupName) { shell.openPath("/group/${group.address}") }
                    }
                }
            }
            Load.NeedsPass -> {
                Text(
                    stringResource(R.string.acting_groups_need_pass),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is Load.Failed -> {
                Text(
                    stringResource(R.string.acting_groups_failed),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> {}
        }
    }

    TextButton(onClick = { shell.openPath("/profile/edit") }) {
        Text(stringResource(R.string.you_open))
    }
}
