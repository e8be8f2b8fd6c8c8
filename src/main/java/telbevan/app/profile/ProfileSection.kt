/*
 * Shows a profile's follower and following counts and, below them, the one open list, all driven
 * by the profile controller's state. Nothing renders without a signer. Each state maps to one
 * block: a prompt or loading line, an error with a retry that calls load again, or the two count
 * columns. Toggling a column asks the controller to open or close its list, and the list's footer
 * calls more to fetch the next page or to retry.
 */
package telbevan.app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import telbevan.app.R
import telbevan.app.signer.AccountSigner

/**
 * Followers and following: the two counts, and the one list that is open below them. A software
 * key reads them on its own; a hardware key waits for a tap, since signing in asks the device.
 */
@Composable
fun ProfileSection(controller: ProfileController, signer: AccountSigner?) {
    if (signer == null) return
    // Keyed on the address, so a different account runs the check again; the Idle test stops a
    // return to composition from reloading counts that are already read or being read.
    LaunchedEffect(signer.address) {
        if (!signer.hardware && controller.state == ProfileController.State.Idle) controller.load(signer)
    }
    when (val state = controller.state) {
        // Idle with a software key shows nothing here, since the effect above starts the load.
        ProfileController.State.Idle -> if (signer.hardware) {
            Text(stringResource(R.string.profile_hardware), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { controller.load(signer) }, content = ProfileSectionLabels.profileHardwareButton)
        }
        ProfileController.State.Loading ->
            Text(stringResource(R.string.profile_reading), style = MaterialTheme.typography.bodySmall)
        ProfileController.State.NeedsVerified ->
            Text(stringResource(R.string.profile_needs_verified), style = MaterialTheme.typography.bodySmall)
        ProfileController.State.Failed -> {
            Text(stringResource(R.string.profile_failed), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { controller.load(signer) }, content = ProfileSectionLabels.profileRetryCounts)
        }
        is ProfileController.State.Ready -> {
            // Both columns carry weight 1f, so they split the row evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
                for ((panel, label) in PANELS) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(label), style = MaterialTheme.typography.bodySmall)
                        // Any panel other than FOLLOWERS reads the following count.
                        val count = if (panel == ProfileController.Panel.FOLLOWERS) state.counts.followers else state.counts.following
                        Text(count.toString(), style = MaterialTheme.typography.headlineSmall)
                        TextButton(onClick = { controller.toggle(panel, signer) }) {
                            // The label reads hide only under the column whose list is open.
                            Text(stringResource(if (state.open == panel) R.string.profile_hide_list else R.string.profile_show_list))
                        }
                    }
                }
            }
            val list = state.list
            // The list is read once into a local, so the null check and the call see the same
            // value; it shows only while a panel is open.
            if (state.open != null && list != null) FollowList(controller, signer, list)
        }
    }
}

@Composable
private fun FollowList(controller: ProfileController, signer: AccountSigner, list: ProfileController.FollowList) {
    // The empty message waits until paging is done, so a list still fetching its first page shows
    // no "none" line.
    if (list.done && list.people.isEmpty()) {
        val none = if (list.kind == FollowListKind.FOLLOWERS) R.string.profile_no_followers else R.string.profile_no_following
        Text(stringResource(none), style = MaterialTheme.typography.bodySmall)
    }
    for (person in list.people) {
        Column {
            Text(person.username, style = MaterialTheme.typography.bodyLarge)
            // A blank bio adds no empty line.
            if (person.bio.isNotBlank()) Text(person.bio, style = MaterialTheme.typography.bodySmall)
        }
    }
    when {
        // Branch order sets precedence: while loading, neither the failure retry nor the more
        // button shows; a failed list retries through more, the same call that fetches the next
        // page.
        list.loading -> Text(stringResource(R.string.profile_list_loading), style = MaterialTheme.typography.bodySmall)
        list.failed -> {
            Text(stringResource(R.string.profile_list_failed), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { controller.more(signer) }, content = ProfileSectionLabels.profileRetryFollowList)
        }
        !list.done -> TextButton(onClick = { controller.more(signer) }, content = ProfileSectionLabels.profileListMore)
    }
}

/**
 * The order here is the columns' left-to-right order, followers first.
 */
private val PANELS = listOf(
    ProfileController.Panel.FOLLOWERS to R.string.profile_followers_label,
    ProfileController.Panel.FOLLOWING to R.string.profile_following_label,
)
