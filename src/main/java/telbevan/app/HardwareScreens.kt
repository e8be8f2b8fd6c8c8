/*
 * Defines button labels as top-level composable lambdas, each resolving one string resource during
 * composition and drawing it as a single Text. The RowScope receiver matches the content slot of a
 * Material3 Button, so callers pass these values straight in. They share no state and need no call
 * order.
 */
package telbevan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import telbevan.app.doors.HardwareDoor.Candidate
import telbevan.app.ledger.FoundDevice
import telbevan.app.ledger.LedgerPath
import telbevan.app.ledger.LedgerProblem
import telbevan.app.ledger.LedgerPrompt
import telbevan.app.ledger.textResource

/**
 * stringResource runs inside the lambda, so the label follows the current locale and configuration
 * when composed, not when this value is created.
 */
val hardwareSearchButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.hardware_search_button))
}

val backButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
}

val hardwareSearchAgainButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.hardware_search_again_button))
}

/**
 * Draws the same back_button text as backButtonText and the other back variants; separate values
 * let one screen's label change without touching the others.
 */
val backButtonTextSearchAgain: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
}

val ledgerBlindSigningRecheckButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ledger_blind_signing_recheck_button))
}

val ledgerPermissionAcceptButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ledger_permission_accept_button))
}

val backButtonTextLedgerAccept: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
}

val hardwareUseThisButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.hardware_use_this_button))
}

val backButtonTextUseThis: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
}

val hardwareConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.hardware_confirm_button))
}

val backButtonTextConfirm: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
}

/**
 * Every screen of the hardware sign-in flow: hardware intro, search,
 * permission, path search, and address confirmation. The permission screen
 * shows whether blind signing is enabled on the device.
 */

@Composable
fun HardwareIntroScreen(controller: UnlockController) {
    Text(stringResource(R.string.hardware_intro_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.hardware_intro_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Every action button on these screens is disabled while controller.busy is set, so only one
    // controller action can be in flight at a time.
    Button(
        onClick = controller::searchHardware,
        enabled = !controller.busy,
        content = hardwareSearchButtonText,
    )
    TextButton(onClick = controller::back, enabled = !controller.busy, content = backButtonText)
}

@Composable
fun HardwareSearchScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.HardwareSearch,
) {
    Text(stringResource(R.string.hardware_search_title), style = MaterialTheme.typography.headlineSmall)
    when {
        screen.scanning -> Text(
            stringResource(R.string.hardware_searching),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The not-found line appears only once scanning has stopped, no device was found and
        // controller.notice is null. While scanning, the searching text takes its place.
        screen.devices.isEmpty() && controller.notice == null -> Text(
            stringResource(R.string.ledger_problem_not_found),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    screen.devices.forEach { device: FoundDevice ->
        OutlinedButton(
            onClick = { controller.connectHardware(device) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !controller.busy,
        ) {
            Column {
                Text(device.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(
                        if (device.overUsb) R.string.hardware_device_usb
                        else R.string.hardware_device_bluetooth,
                        device.model,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // Search-again is hidden during a scan, so a second scan cannot be started from here while one
    // is running.
    if (!screen.scanning) {
        Button(onClick = controller::searchHardware, enabled = !controller.busy, content = hardwareSearchAgainButtonText)
    }
    TextButton(onClick = controller::back, enabled = !controller.busy, content = backButtonTextSearchAgain)
}

@Composable
fun HardwarePermissionScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.HardwarePermission,
) {
    Text(
        stringResource(R.string.ledger_permission_title, brandName()),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.ledger_permission_body, brandName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        stringResource(R.string.ledger_permission_blind_signing, brandName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    HorizontalDivider()
    Text(
        stringResource(R.string.hardware_device_line, screen.deviceName, screen.appVersion),
        style = MaterialTheme.typography.bodySmall,
    )
    // Off is shown in the error colour, and on in the normal surface colour.
    Text(
        stringResource(
            if (screen.blindSigningEnabled) R.string.ledger_blind_signing_on
            else R.string.ledger_blind_signing_off,
        ),
        style = MaterialTheme.typography.bodyMedium,
        color = if (screen.blindSigningEnabled) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.error,
    )
    // Recheck appears only while blind signing reads as off. The confirm button below does not
    // depend on blind signing.
    if (!screen.blindSigningEnabled) {
        TextButton(
            onClick = controller::recheckBlindSigning,
            enabled = !controller.busy,
            content = ledgerBlindSigningRecheckButtonText,
        )
    }
    Button(onClick = controller::acceptHardwarePermission, enabled = !controller.busy, content = ledgerPermissionAcceptButtonText)
    TextButton(onClick = controller::back, enabled = !controller.busy, content = backButtonTextLedgerAccept)
}

@Composable
fun HardwarePathsScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.HardwarePaths,
) {
    // This uses the same null test as splitCandidates, so the title and body match which paths
    // lead the list.
    val anyFound = screen.candidates.any { it.identityAddress != null }
    Text(
        stringResource(
            if (anyFound) R.string.hardware_paths_found_title
            else R.string.hardware_paths_none_title,
        ),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(
            if (anyFound) R.string.hardware_paths_found_body
            else R.string.hardware_paths_none_body,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Paths holding a card lead; cardless paths hide behind a disclosure.
    val (found, empty) = splitCandidates(screen.candidates)
    // Starts collapsed. rememberSaveable keeps the choice across configuration changes such as
    // rotation.
    var showOthers by rememberSaveable { mutableStateOf(false) }
    // Carded paths stay ahead of cardless ones whether or not the others are shown.
    val shown = if (showOthers) found + empty else found
    shown.forEach { candidate ->
        HorizontalDivider()
        CandidateLines(candidate)
        Button(
            onClick = { controller.chooseHardwareCandidate(candidate) },
            enabled = !controller.busy,
            content = hardwareUseThisButtonText,
        )
    }
    // The toggle exists only when something can be hidden. It only flips local state, so it is not
    // disabled while the controller is busy.
    if (empty.isNotEmpty()) {
        TextButton(onClick = { showOthers = !showOthers }) {
            Text(
                stringResource(
                    if (showOthers) R.string.hardware_hide_others
                    else R.string.hardware_show_others,
                ),
            )
        }
    }
    HorizontalDivider()
    TextButton(onClick = controller::back, enabled = !controller.busy, content = backButtonTextUseThis)
}

/**
 * Cards first, cardless paths behind a disclosure; when every path is cardless
 * there is nothing to lead with, so all stay visible.
 */
fun splitCandidates(candidates: List<Candidate>): Pair<List<Candidate>, List<Candidate>> {
    val found = candidates.filter { it.identityAddress != null }
    val empty = candidates.filter { it.identityAddress == null }
    // Each candidate lands in exactly one list. With no card anywhere, every path goes in the
    // first list and the second is empty, so all paths show and no disclosure button appears. For
    // example, three cardless paths give (3, 0), while two carded paths and one cardless give (2,
    // 1).
    return if (found.isEmpty()) empty to emptyList() else found to empty
}

@Composable
fun HardwareConfirmScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.HardwareConfirm,
) {
    Text(
        stringResource(R.string.hardware_confirm_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.hardware_confirm_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    // This uses the same lines as the path list, so the confirmed facts read exactly as they did
    // when chosen.
    CandidateLines(screen.candidate)
    Button(onClick = controller::confirmHardwareAddress, enabled = !controller.busy, content = hardwareConfirmButtonText)
    // This returns to the path list rather than using the generic back, so another path can be
    // chosen.
    TextButton(onClick = controller::backToHardwarePaths, enabled = !controller.busy, content = backButtonTextConfirm)
}

/** The exact facts the user confirms or compares: the path, the address, the card. */
@Composable
private fun CandidateLines(candidate: Candidate) {
    Text(
        stringResource(
            when (candidate.path.form) {
                // This when has no else branch, so adding a LedgerPath.Form fails to compile until
                // the new form gets its own string.
                LedgerPath.Form.TELBEVAN -> R.string.hardware_path_telbevan
                LedgerPath.Form.LEDGER_LIVE -> R.string.hardware_path_ledger_live
            },
            candidate.path.toString(),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // The address is monospaced so the user can compare it character by character with what the
    // device shows.
    Text(
        candidate.address,
        style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
    )
    val card = candidate.identityAddress
    if (card == null) {
        Text(
            stringResource(R.string.hardware_no_card),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Text(
            stringResource(R.string.hardware_card),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            card,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
    // A card that is not the primary authority is marked as an extra one.
    if (candidate.identityAddress != null && !candidate.isPrimaryAuthority) {
        Text(stringResource(R.string.import_found_extra), style = MaterialTheme.typography.bodySmall)
    }
}

/** A short statement of what the device is waiting for. */
@Composable
fun LedgerPromptText(prompt: LedgerPrompt) {
    Text(
        stringResource(
            when (prompt) {
                // This when has no else branch, so a new LedgerPrompt value needs its own string
                // before this compiles.
                LedgerPrompt.UNLOCK -> R.string.ledger_prompt_unlock
                LedgerPrompt.CONFIRM_OPEN_APP -> R.string.ledger_prompt_open_app
            },
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A short statement of what the user must fix. */
@Composable
fun LedgerProblemText(problem: LedgerProblem) {
    Text(
        named(problem.textResource()),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.error,
    )
}
