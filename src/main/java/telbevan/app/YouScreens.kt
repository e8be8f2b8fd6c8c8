/*
 * Builds the account tab and the settings ("gear") screen from state held by the controllers
 * passed in. YouTab reads the identity state, starts loads in effects and passes one identity
 * snapshot down to the alert strip, the overview, the security section and the activity section.
 * It returns early, in this order, when there is no snapshot, when a recovery is waiting, or when
 * the snapshot has no identity address. Each section reads `Load` values from the controllers,
 * calls controller methods from effects or clicks, and hands any non-ready value to LoadNote,
 * which offers Retry through a forced reload. GearScreen groups lock, biometric, alert, scan,
 * remove and delete actions.
 */
package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import telbevan.app.identity.IdentityController
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.profile.ProfileController
import telbevan.app.profile.ProfileSection
import telbevan.app.push.PushController
import telbevan.app.rotation.CancelController
import telbevan.app.scan.CodeScanner
import telbevan.app.signer.AccountSigner
import telbevan.app.vault.AccountKind
import telbevan.app.verify.DonationSettings
import telbevan.app.verify.DonationsSection
import telbevan.app.verify.PendingRecovery
import telbevan.app.verify.VerifyController
import telbevan.app.you.ActingController
import telbevan.app.you.JurySeat
import telbevan.app.you.Load
import telbevan.app.you.OwnProfile
import telbevan.app.you.VerifiedState
import telbevan.app.you.YouController
import telbevan.app.you.keyNameOf
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Largest number of characters of a post body used as its link label in Activity; a shorter body
 * is kept whole by `take`.
 */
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
    // May be null; every part below that needs signing is skipped or hidden when it is.
    val signer = controller.signer
    // A Failed state's snapshot is used as well, so the sections below can still render under the
    // failure message shown further down.
    val snapshot = (identity.state as? IdentityController.State.Ready)?.snapshot
        ?: (identity.state as? IdentityController.State.Failed)?.snapshot
    // The unlocked key's address; Security compares card keys against it to mark the one used on
    // this device.
    val address = screen.address

    // Load any pending recovery for the unlocked address.
    LaunchedEffect(screen.address) { pendingRecovery.load(screen.address) }

    // Keyed on Unit, so it runs once each time YouTab enters composition and not on recomposition;
    // the profile load is skipped without a signer.
    LaunchedEffect(Unit) {
        identity.refresh(screen.address)
        signer?.let { you.load(it) }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.you_title), style = MaterialTheme.typography.headlineSmall)
        // Only sets the shell flag; this composable does not render the settings screen itself.
        IconButton(onClick = { shell.gear = true }) {
            Icon(Icons.Outlined.Settings, contentDescription = stringResource(R.string.gear_title))
        }
    }

    // A Ready state that is not refreshing adds nothing here; its content comes from the sections
    // below.
    when (val state = identity.state) {
        IdentityController.State.Idle, IdentityController.State.Loading ->
            Text(stringResource(R.string.identity_loading), style = MaterialTheme.typography.bodyMedium)
        is IdentityController.State.Failed ->
            Text(
                stringResource(R.string.identity_failed, state.reason),
                color = MaterialTheme.colorScheme.error,
            )
        is IdentityController.State.Ready -> if (state.refreshing) {
            // Shown only while an existing snapshot is being refreshed, so the older data stays
            // visible under the bar.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    // Without a snapshot only the header and the status line above are shown; no effect below is
    // started.
    if (snapshot == null) return
    // Mark the pending recovery settled once the identity address is known.
    val anchor = snapshot.identityAddress
    // Keyed on the address, so it runs again when the address changes, including from null to a
    // value; the `let` skips the null case.
    LaunchedEffect(anchor) { snapshot.identityAddress?.let { pendingRecovery.settled(it) } }

    // A waiting recovery is shown instead of the rest of the screen.
    when (val recovery = pendingRecovery.state) {
        is PendingRecovery.State.Waiting -> { RecoveryPanel(pendingRecovery, recovery); return }
        // Finished only adds a note, and the rest of the screen still renders; None adds nothing.
        PendingRecovery.State.Finished ->
            Text(stringResource(R.string.recovery_finished), style = MaterialTheme.typography.bodyMedium)
        PendingRecovery.State.None -> Unit
    }

    // A snapshot without an identity address means there is no card yet, so only the enrolment
    // prompt is shown.
    if (anchor == null) {
        // No identity yet.
        Text(stringResource(R.string.identity_none_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.identity_none_body), style = MaterialTheme.typography.bodyMedium)
        // Enrolment needs a signer.
        if (signer != null) {
            // `signer` is a local val, so the null check above smart-casts it and the click
            // captures the non-null signer.
            Button(onClick = { verify.offerEnrolment(signer) }) {
                Text(stringResource(R.string.verify_get_button))
            }
        }
        return
    }

    // The identity address is passed on as the card, which AlertStrip uses for renewal.
    AlertStrip(snapshot, anchor, cancel, controller, screen.hardware, verify)
    // Overview takes a nullable card, but the null case has already returned above.
    Overview(shell, snapshot, anchor, signer, you, profile, acting)

    HorizontalDivider()
    // Remember the account kind so it isn't read again on every recomposition.
    val kind = remember(screen) { controller.kindOf(screen) }
    // Two addresses go in: `anchor` is the identity card and `address` is the unlocked device key.
    Security(snapshot, anchor, address, kind, signer, you, donations)
    HorizontalDivider()

    // Activity needs a signer.
    if (signer != null) {
        // Activity is skipped entirely without a signer, so it has no signed-out state of its own.
        Activity(shell, signer, you, profile)
    }
}

/**
 * Shows the pending-rotation alert when the snapshot carries one, clears the cancel controller's
 * state once no rotation is pending, and shows a renewal banner when verification has lapsed or is
 * missing. The cancel-check callback goes through the verify controller and reports its token back
 * to the cancel controller, so both must be the instances used by RotationAlert.
 */
@Composable
private fun AlertStrip(
    snapshot: IdentitySnapshot,
    card: String,
    cancel: CancelController,
    controller: UnlockController,
    hardware: Boolean,
    verify: VerifyController,
) {
    // Read again here rather than passed in; the renewal banner needs it to be non-null.
    val signer = controller.signer
    // The rotation alert renders only while the snapshot reports a pending rotation.
    snapshot.pendingRotation?.let { pendingRotation ->
        val onCheck = remember(verify, cancel) {
            { identity: String ->
                verify.offerCancelCheck(identity) { token -> cancel.checked(identity, token) }
                // Forces the lambda's result to Unit whatever offerCancelCheck returns; `remember`
                // keyed on both controllers keeps one lambda instance across recompositions.
                Unit
            }
        }
        RotationAlert(
            pendingRotation,
            snapshot,
            cancel,
            signer,
            hardware,
            onCheck,
        )
    }
    // Drop stale client state once the rotation has settled; skip while a
    // check is in flight.
    val pending = snapshot.pendingRotation
    // Keyed on the pending value, so it also runs on first composition with null; a busy cancel
    // controller keeps its state until a later change re-runs the effect.
    LaunchedEffect(pending) {
        if (pending == null && !cancel.busy) cancel.clear()
    }
    val record = snapshot.verification
    // A revoked record (uniqueHuman false) never asks for renewal. An invalid record that is still
    // uniqueHuman does, and so does a missing record. For example, valid=false with
    // uniqueHuman=true gives true, and valid=false with uniqueHuman=false gives false.
    val needsRenewal = record == null || (!record.valid && record.uniqueHuman)
    // The banner also needs a known validity window and a signer, because renewal signs with it.
    if (snapshot.verificationValiditySeconds != null && needsRenewal && signer != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Uses the same text as the overview's verification column, so both read the same
                // way.
                Text(verifiedLine(snapshot), style = MaterialTheme.typography.titleSmall)
                // The renewal runs against the identity card address passed in as `card`.
                OutlinedButton(
                    onClick = { verify.offerRenewal(signer, card) },
                ) { Text("Renew with World ID") }
            }
        }
    }
}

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

    // Only Ready shows the handle; other states go to LoadNote, whose Retry forces a reload and
    // does nothing without a signer.
    when (val p = you.profile) {
        is Load.Ready -> {
            // A null username falls back to the no-handle text; the handle resource receives the
            // username as its format argument.
            val handle = p.value.username?.let { stringResource(R.string.you_handle, it) }
                ?: stringResource(R.string.you_no_handle)
            Text(handle, style = MaterialTheme.typography.titleMedium)
            // A blank bio, including whitespace only, is hidden rather than shown as an empty
            // line.
            if (p.value.bio.isNotBlank()) {
                Text(p.value.bio, style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> LoadNote(p) { signer?.let { you.load(it, true) } }
    }

    // The two equal-weight columns split the row evenly between reputation and verification.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_reputation_label),
                style = MaterialTheme.typography.bodySmall,
            )
            // Falls back to the none text when either the reputation or its score is null.
            Text(
                snapshot.reputation?.score?.let { count(it) } ?: stringResource(R.string.identity_reputation_none),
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

    // The profile section gets the nullable signer and is shown with or without one.
    ProfileSection(profileController, signer)

    Text(stringResource(R.string.you_places_groups), style = MaterialTheme.typography.titleSmall)
    // Zero spacing keeps the group links packed together.
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Idle, Loading and NeedsDevice fall to the empty branch and show nothing, unlike
        // LoadNote; Failed offers no Retry here.
        when (val g = acting.groups) {
            is Load.Ready -> {
                if (g.value.isEmpty()) {
                    Text(
                        stringResource(R.string.you_groups_none),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    for (group in g.value) {
                        val groupName = group.name ?: stringResource(R.string.acting_unnamed_group)
                        // Each group opens by its address; a null name uses the unnamed-group
                        // text.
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

    // Editing goes through the shell's path navigation, like the group and activity links.
    TextButton(onClick = { shell.openPath("/profile/edit") }) {
        Text(stringResource(R.string.you_edit))
    }
}

/**
 * Shows a text button used as a navigation link; every list on this screen builds its rows from
 * it.
 */
@Composable
private fun PlaceLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

/** Display name of a key, marked as used here when it is this device's key. */
@Composable
private fun keyLabel(
    key: String,
    thisKey: String,
    door: AccountKind,
    kinds: Map<String, String>,
): String {
    // keyNameOf returns a string resource id chosen from the key, this device's key, the account
    // kind and the loaded key kinds.
    val name = stringResource(keyNameOf(key, thisKey, door, kinds))
    // Only exact string equality with this device's key gets the used-here wrapper around the
    // name.
    return if (key == thisKey) {
        stringResource(R.string.security_key_used_here, name)
    } else {
        name
    }
}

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
    // Keys come first, then details, then apps and donations; the last two need a signer.
    Text(stringResource(R.string.you_security), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.security_keys), style = MaterialTheme.typography.titleMedium)
    // The card's main authority is listed first, followed by its extra authorities; without a card
    // the list is empty and no key rows render.
    val keys = snapshot.card?.let { listOf(it.authority) + it.extraAuthorities } ?: emptyList()
    // Key names are only needed once the card lists a key other than this device's.
    LaunchedEffect(thisKey, keys.size) {
        // Names are fetched only when some key differs from this device's key. Because the effect
        // is keyed on the key count, replacing a key without changing the count does not run it
        // again.
        if (keys.any { it != thisKey }) {
            signer?.let { you.loadKeyNames(it) }
        }
    }
    // Labels read `you.kinds` on each composition, so they update once loadKeyNames fills it.
    for (key in keys) {
        Text(keyLabel(key, thisKey, door, you.kinds), style = MaterialTheme.typography.bodyMedium)
    }

    // Plain `remember` state, reset to hidden whenever Security leaves composition.
    var showDetails by remember { mutableStateOf(false) }
    // Enabled only while details are open, so Back collapses them instead of leaving the screen.
    BackHandler(showDetails) { showDetails = false }
    TextButton(onClick = { showDetails = !showDetails }) {
        Text(stringResource(if (showDetails) R.string.security_details_hide else R.string.security_details))
    }
    // The detail view repeats each label, this time with the full key in monospace, below the card
    // address.
    if (showDetails) {
        Text(stringResource(R.string.identity_card_label), style = MaterialTheme.typography.labelSmall)
        Text(cardAddress, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        for (key in keys) {
            Text(keyLabel(key, thisKey, door, you.kinds), style = MaterialTheme.typography.labelSmall)
            Text(key, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        }
    }

    // Connected apps and donations both need a signer, so the section ends here without one.
    if (signer == null) return

    Text(stringResource(R.string.security_apps), style = MaterialTheme.typography.titleMedium)
    LaunchedEffect(signer.address) {
        // Loads only from Idle, so coming back to the screen does not refetch a list that is
        // already loaded, loading or failed; Retry below forces it.
        if (you.apps == Load.Idle) you.loadApps(signer)
    }
    when (val apps = you.apps) {
        is Load.Ready -> {
            // The empty note and the loop are independent; an empty list shows only the note.
            if (apps.value.isEmpty()) {
                Text(stringResource(R.string.security_apps_none), style = MaterialTheme.typography.bodySmall)
            }
            for (app in apps.value) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
                    // Revokes by the app's integration value with the current signer; the list is
                    // then whatever the controller holds next.
                    TextButton(onClick = { you.revokeApp(signer, app.integration) }) {
                        Text(stringResource(R.string.security_app_revoke))
                    }
                }
            }
        }
        else -> LoadNote(apps) { you.loadApps(signer, true) }
    }

    // The button appears only for hardware signers and only while donations are Hidden, so it
    // vanishes once load changes the state.
    if (signer.hardware && donations.state == DonationSettings.State.Hidden) {
        TextButton(onClick = { donations.load(signer) }) {
            Text(stringResource(R.string.security_donations_ledger))
        }
    }
    // Rendered whatever the state; showing or hiding its content for each donation state is left
    // to DonationsSection.
    DonationsSection(donations, signer)
}

/**
 * Runs account deletion as a small state machine held by the controller: idle, reading a preview,
 * a confirm step that needs typed text, failure and done. Every transition comes from a controller
 * call here, and the final step hands removal of the local account to the unlock controller.
 */
@Composable
private fun DeleteAccount(
    unlockController: UnlockController,
    signer: AccountSigner,
    youController: YouController,
) {
    Text(
        stringResource(R.string.delete_title),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        stringResource(R.string.delete_body, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    // Read once, so the BackHandler condition and the branches below see the same state.
    val deletion = youController.deletion
    /** Back never eats a deletion in progress unless it maps to an explicit cancel. */
    BackHandler(enabled = deletion is YouController.Deletion.Failed ||
        (deletion is YouController.Deletion.Confirm && !deletion.working)) {
        // Back cancels only from Failed or from Confirm while not working, matching when the
        // visible cancel buttons are enabled.
        youController.cancelDeletion()
    }
    when (deletion) {
        YouController.Deletion.Idle -> OutlinedButton(
            onClick = { youController.startDeletion(signer) },
            content = { Text(stringResource(R.string.delete_start)) },
        )
        // Reading shows only a progress bar, and Back is not handled in this state.
        YouController.Deletion.Reading -> LinearProgressIndicator(Modifier.fillMaxWidth())
        is YouController.Deletion.Failed -> {
            Text(
                stringResource(R.string.delete_failed, deletion.reason),
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(
                onClick = { youController.cancelDeletion() },
                content = { Text(stringResource(R.string.web_dismiss)) },
            )
        }
        is YouController.Deletion.Confirm -> {
            // The preview carries both the blockers and the exact text the user must type.
            val preview = deletion.preview
            // Text the user types to confirm; plain `remember`, not `rememberSaveable`.
            var typed by remember { mutableStateOf("") }
            // Listed blockers keep the confirm button below disabled.
            if (preview.blockers.isNotEmpty()) {
                Text(
                    stringResource(R.string.delete_blocked),
                    color = MaterialTheme.colorScheme.error,
                )
                // Each blocker is a table name and a count; underscores become spaces for display,
                // so "open_tasks" shows as "open tasks".
                preview.blockers.forEach { (table, count) ->
                    Text(stringResource(R.string.delete_blocker, table.replace('_', ' '), count))
                }
            }
            // The required text is shown through the format resource.
            Text(stringResource(R.string.delete_type, preview.confirmText))
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
            )
            // A problem keeps the user in Confirm with their typed text, unlike the Failed state
            // above.
            deletion.problem?.let {
                Text(
                    stringResource(R.string.delete_failed, it),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (deletion.working) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only when nothing is working, no blockers are listed, and the typed text
                // equals confirmText exactly; comparison is case-sensitive and keeps spaces, so
                // "Delete" does not match "delete".
                Button(
                    onClick = { youController.confirmDeletion(signer, typed) },
                    enabled = !deletion.working && preview.blockers.isEmpty() &&
                        typed == preview.confirmText,
                    content = { Text(stringResource(R.string.delete_confirm)) },
                )
                // Cancel is disabled while working, like Back above, so a running deletion cannot
                // be abandoned from here.
                TextButton(
                    onClick = { youController.cancelDeletion() },
                    enabled = !deletion.working,
                    content = { Text(stringResource(R.string.review_cancel)) },
                )
            }
        }
        // After deletion the screen stays here until the user removes the local account.
        YouController.Deletion.Deleted -> {
            Text(
                stringResource(R.string.delete_done, brandName()),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Passes false for fromSetup, the same value the remove button in GearScreen passes.
            Button(
                onClick = { unlockController.askRemoveAccount(fromSetup = false) },
                content = { Text(stringResource(R.string.remove_account_button)) },
            )
        }
    }
}

/** My activity: my questions and answers, my posts, and my jury seats. */
@Composable
private fun Activity(
    shell: AppShell,
    signer: AccountSigner,
    controller: YouController,
    profile: ProfileController,
) {
    // Questions, posts and jury seats come from one activity load, so one Retry reloads all three.
    Text(stringResource(R.string.you_activity), style = MaterialTheme.typography.titleLarge)
    // Null when the profile is not Ready or has no username; the activity load is then called with
    // a null name.
    val me = (controller.profile as? Load.Ready<OwnProfile>)?.value?.username
    // Every Retry lambda below is remembered with the same keys and makes the same forced call.
    val load = controller.activity
    when (load) {
        // Idle shows a button instead of loading on entry, so activity is fetched only on request.
        Load.Idle -> TextButton(onClick = remember(controller, signer, me) {
            {
                controller.loadActivity(
                    signer,
                    me,
                    force = true
                )
            }
        }) { Text(stringResource(R.string.activity_show)) }
        is Load.Ready -> {
            // The three lists below share this one value, and each is handed a ready part of it.
            val activity = load.value
            // Ready parts go to content; the other states go to LoadNote with the shared Retry.
            ActivityList(
                stringResource(R.string.activity_questions),
                activity.dashboard,
                remember(controller, signer, me) {
                    {
                        controller.loadActivity(
                            signer,
                            me,
                            force = true
                        )
                    }
                }) { questions ->
                if (questions.questions.isEmpty() && questions.answers.isEmpty())
                    Text(
                        stringResource(R.string.activity_none),
                        style = MaterialTheme.typography.bodySmall
                    )
                // Question links open by id; a blank title uses the untitled text.
                questions.questions.forEach { q ->
                    PlaceLink(
                        q.title.ifBlank { stringResource(R.string.profile_untitled) },
                        remember(shell, q) { { shell.openPath("/question/${q.id}") } },
                    )
                }
                // Answers open their question's page, labelled with the question title through the
                // answer resource.
                questions.answers.forEach { a ->
                    PlaceLink(
                        stringResource(
                            R.string.activity_answer,
                            a.questionTitle.ifBlank { stringResource(R.string.profile_untitled) },
                        ),
                        remember(shell, a) { { shell.openPath("/question/${a.questionId}") } },
                    )
                }
            }
            // Posts list with the same Retry lambda.
            ActivityList(
                stringResource(R.string.activity_posts),
                activity.posts,
                remember(controller, signer, me) {
                    {
                        controller.loadActivity(
                            signer,
                            me,
                            force = true
                        )
                    }
                }) { posts ->
                if (posts.isEmpty())
                    Text(
                        stringResource(R.string.activity_none),
                        style = MaterialTheme.typography.bodySmall
                    )
                // The label is cut to POST_PREVIEW characters before the blank check, so a body
                // whose first 80 characters are whitespace shows as untitled.
                posts.forEach { post ->
                    PlaceLink(
                        post.body.take(POST_PREVIEW)
                            .ifBlank { stringResource(R.string.profile_untitled) },
                        remember(shell, post) {
                            {
                                // Open the post within its hill when it has a non-zero one.
                                val hill = post.hill
                                // A null hill and a hill of 0 both open the plain post path; for
                                // example hill=3 gives "/post/{id}?hill=3".
                                if (hill != null && hill != 0)
                                    shell.openPath("/post/${post.id}?hill=$hill")
                                else shell.openPath("/post/${post.id}")
                            }
                        },
                    )
                }
            }
            // Jury seats use ActivitySeats, which prints its own empty note.
            ActivityList(
                stringResource(R.string.activity_jury),
                activity.seats,
                remember(controller, signer, me) {
                    {
                        controller.loadActivity(
                            signer,
                            me,
                            force = true
                        )
                    }
                }) { seats -> ActivitySeats(shell, seats) }
        }

        else -> LoadNote(load, remember(controller, signer, me) {
            {
                // The non-ready case of the whole activity load, with the same forced reload as
                // Retry.
                controller.loadActivity(
                    signer,
                    me,
                    force = true
                )
            }
        })
    }
}

// Jury seat rows of the Activity section; each opens its task.
@Composable
private fun ActivitySeats(shell: AppShell, seats: List<JurySeat>) {
    // The empty note and the loop are independent; an empty list shows only the note.
    if (seats.isEmpty()) {
        Text(stringResource(R.string.activity_none), style = MaterialTheme.typography.bodySmall)
    }
    // One link per seat, opening its jury task.
    for (seat in seats) {
        // Only the exact bucket "submitted" uses the submitted text; any other bucket, including
        // an unknown one, is shown as staked.
        val label =
            if (seat.bucket == "submitted") {
                stringResource(R.string.activity_seat_submitted, seat.sourceType)
            } else {
                stringResource(R.string.activity_seat_staked, seat.sourceType)
            }
        // Remembered per seat, so the lambda is rebuilt only when the shell or the seat changes.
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
    // The title shows in every state, so the heading stays in place while loading or failed.
    Text(title, style = MaterialTheme.typography.titleMedium)
    // The `is` check smart-casts load so its value reaches content typed as T.
    if (load is Load.Ready) {
        content(load.value)
    } else {
        LoadNote(load, onRetry)
    }
}

/** Plain-text note for the non-ready load states, with Retry for a missing device or a failure. */
@Composable
fun LoadNote(load: Load<*>, onRetry: () -> Unit) {
    // Covers every Load case here: Ready renders nothing, so callers handle it themselves.
    when (load) {
        // Idle and Loading share the reading text and offer no Retry.
        Load.Idle, Load.Loading ->
            Text(stringResource(R.string.profile_reading), style = MaterialTheme.typography.bodySmall)

        // NeedsPass shows only text, with no Retry.
        Load.NeedsPass ->
            Text(stringResource(R.string.load_needs_pass), style = MaterialTheme.typography.bodySmall)

        // NeedsDevice shows a Retry, so the load can be run again once the device is there.
        Load.NeedsDevice -> {
            Text(stringResource(R.string.load_needs_device), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.profile_retry)) }
        }

        is Load.Failed -> {
            // The failure reason is passed into the message, followed by a Retry.
            Text(stringResource(R.string.load_failed, load.reason), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.profile_retry)) }
        }

        is Load.Ready -> Unit
    }
}

/** The verification row: the attestation's expiry date, how long it is good for, or its lapse. */
@Composable
fun verifiedLine(snapshot: IdentitySnapshot): String {
    // Decides in order: missing record, revoked record, then expiry relative to fetch time.
    val verification = snapshot.verification
    if (verification == null) {
        // No verification: unknown when the validity window is not known either, otherwise none.
        return if (snapshot.verificationValiditySeconds == null) {
            stringResource(R.string.identity_verification_unknown)
        } else {
            stringResource(R.string.identity_verification_none)
        }
    }
    // A revoked record shows as revoked whatever its expiry, because this check comes before the
    // date is read.
    if (!verification.uniqueHuman) {
        return stringResource(R.string.identity_verification_revoked)
    }
    // Expiry is in seconds, so it is multiplied by 1000L to get the milliseconds Date needs, in
    // Long, so large values cannot overflow Int. For example, expiry 86400 becomes 86,400,000 ms.
    // The pattern gives day and short month in the first configured locale and the default time
    // zone.
    val date =
        SimpleDateFormat("d MMM", LocalConfiguration.current.locales[0]).format(Date(verification.expiry * 1000L))
    // The state is worked out from the snapshot's fetch time rather than the current clock. In the
    // plural calls the count picks the plural form, and the date and count fill the format
    // arguments.
    return when (val state = VerifiedState.of(verification.expiry, snapshot.fetchedAtSeconds)) {
        VerifiedState.Lapsed -> stringResource(R.string.verified_lapsed, date)
        is VerifiedState.Days ->
            pluralStringResource(R.plurals.verified_days, state.days, date, state.days)
        is VerifiedState.Hours ->
            pluralStringResource(R.plurals.verified_hours, state.hours, date, state.hours)
    }
}

/**
 * Builds the settings screen for the unlocked account. It shows the key address, then either a
 * privacy-lock setting for hardware accounts or a lock button and biometric setting for software
 * ones. Alerts and deletion are shown only when a card is given. Scan, remove and replace buttons
 * are disabled while the unlock controller is busy; onBack is the only way out from this screen.
 */
@Composable
fun GearScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    push: PushController,
    notifications: NotificationPermission,
    scanner: CodeScanner,
    card: String?,
    you: YouController,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.gear_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { Text(stringResource(R.string.back_button)) }
    }
    Text(stringResource(R.string.unlocked_key_title), style = MaterialTheme.typography.titleMedium)
    // Hardware and software keys get different body text above the same address line.
    Text(
        text = stringResource(
            if (screen.hardware) R.string.ledger_unlocked_key_body
            else R.string.unlocked_key_body,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = screen.address,
        style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
    )
    // Hardware accounts get the privacy lock and no lock button or biometric setting; software
    // accounts get both.
    if (screen.hardware) {
        PrivacyLockSetting(controller, screen.privacyLock)
    } else {
        Button(
            onClick = { controller.lock() },
            enabled = !controller.busy,
        ) { Text(stringResource(R.string.unlocked_lock_button)) }
        HorizontalDivider()
        BiometricSetting(controller, screen.biometricEnabled)
    }
    HorizontalDivider()
    if (card != null) {
        // Alerts need the card address and are passed the signing key, the unlocked address and
        // the hardware flag.
        AlertsSection(notifications, push, controller.signingKey, screen.address, card, screen.hardware)
        HorizontalDivider()
    }
    // The bound reference starts the scanner with no argument from the button.
    TextButton(
        onClick = scanner::start,
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.scan_button)) }
    HorizontalDivider()
    // Remove account
    Text(stringResource(R.string.remove_account_section), style = MaterialTheme.typography.titleMedium)
    // The flag is false here and true on the next button, which replaces the account.
    TextButton(
        onClick = { controller.askRemoveAccount(false) },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.remove_account_button)) }
    TextButton(
        onClick = { controller.askRemoveAccount(true) },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.replace_account_button)) }
    val signer = controller.signer
    // Deletion needs both a card and a signer, since it signs with the signer and works on a card
    // account.
    if (card != null && signer != null) {
        HorizontalDivider()
        DeleteAccount(controller, signer, you)
    }
    HorizontalDivider()
    Text(
        text = stringResource(R.string.gear_version, "0.1.28"),
        style = MaterialTheme.typography.bodySmall,
    )
}
