package telbevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import telbevan.app.identity.IdentityController
import telbevan.app.profile.ProfileController
import telbevan.app.rotation.CancelController
import telbevan.app.verify.DonationSettings
import telbevan.app.verify.PendingRecovery
import telbevan.app.verify.VerifyController
import telbevan.app.you.ActingController
import telbevan.app.you.YouController

private const val POST_PREVIEW = 80

// The YouTab screen: identity state, pending recovery and the account sections.
@Composable
fun YouTab(
    shell: AppShell,
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    identity: IdentityController,
    cancel: CancelController,
    verify: VerifyController,
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    you: YouController,
    acting: ActingController,
) {
    val signer = controller.signer
    // A Failed state can still carry the last snapshot, so the sections below keep showing after a
    // failed refresh. Idle and Loading give null.
    val snapshot = (identity.state as? IdentityController.State.Ready)?.snapshot
        ?: (identity.state as? IdentityController.State.Failed)?.snapshot
    val address = screen.address

    // Load any pending recovery for the unlocked address.
    LaunchedEffect(screen.address) { pendingRecovery.load(screen.address) }

    // Keyed on Unit, this runs once while the tab stays in composition and does not rerun when
    // screen.address changes, unlike the recovery load above.
    LaunchedEffect(Unit) {
        identity.refresh(screen.address)
        // Without a signer the you controller is never loaded here.
        signer?.let { you.load(it) }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.you_title), style = MaterialTheme.typography.headlineSmall)
        IconButton(onClick = { shell.gear = true }) {
            Icon(Icons.Outlined.Settings, contentDescription = stringResource(R.string.gear_open))
        }
    }

    // A Ready state that is not refreshing adds nothing here.
    when (val state = identity.state) {
        IdentityController.State.Idle, IdentityController.State.Loading ->
            Text(stringResource(R.string.identity_loading), style = MaterialTheme.typography.bodyMedium)
        is IdentityController.State.Failed ->
            Text(
                stringResource(R.string.identity_failed, state.reason),
                color = MaterialTheme.colorScheme.error,
            )
        is IdentityController.State.Ready -> if (state.refreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    // Without a snapshot only the header and the identity status line render.
    if (snapshot == null) return
    // Mark the pending recovery settled once the identity address is known.
    val anchor = snapshot.identityAddress
    // Keyed on the address, so a change of identity address settles again. A null address settles
    // nothing.
    LaunchedEffect(anchor) { snapshot.identityAddress?.let { pendingRecovery.settled(it) } }

    // A waiting recovery is shown instead of the rest of the screen.
    when (val recovery = pendingRecovery.state) {
        is PendingRecovery.State.Waiting -> { RecoveryPanel(pendingRecovery, recovery); return }
        // Finished only adds a note and falls through to the rest of the screen.
        PendingRecovery.State.Finished ->
            Text(stringResource(R.string.recovery_finished), style = MaterialTheme.typography.bodyMedium)
        PendingRecovery.State.None -> Unit
    }

    // A waiting recovery has already returned above, so this branch is reached only with no
    // recovery pending or one already finished.
    if (anchor == null) {
        // No identity yet.
        Text(stringResource(R.string.identity_none_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.identity_none_body), style = MaterialTheme.typography.bodyMedium)
        // Enrolment needs a signer.
        if (signer != null) {
            Button(onClick = { verify.offerEnrolment(signer) }) {
                Text(stringResource(R.string.enrol_another_browser_action))
            }
        }
        return
    }

    AlertStrip(snapshot, anchor, cancel, controller, screen.hardware, verify)
    Overview(shell, snapshot, anchor, signer, you, profile, acting)

    HorizontalDivider()
    // Remember the account kind so it isn't read again on every recomposition.
    val kind = remember(screen) { controller.kindOf(screen) }
    Security(snapshot, anchor, address, kind, signer, you, donations)
    HorizontalDivider()

    // Activity needs a signer.
    if (signer != null) {
        Activity(shell, signer, you, profile)
    }
}
