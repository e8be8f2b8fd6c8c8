/*
 * Draws the Web tab: an embedded page view with notice banners above it, and a file chooser and a
 * request-approval sheet drawn over it. Two state holders drive the screen. PlatformView supplies
 * provider availability, the current notice, crash state and any pending file choice. PageProvider
 * supplies the current approval sheet. The composables only read their properties and hand taps
 * back as calls such as reload, chooseFile, accept, decline and dismiss. The sheet is one of four
 * cases (Asking, Signing, Device, Refused), each drawn by PageSheet, and AskBody describes the
 * request in each case. Two back handlers with opposite conditions decide whether Back closes the
 * file menu or answers the sheet.
 */
package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import telbevan.app.ffi.ProgramKind
import telbevan.app.platform.Agreement
import telbevan.app.platform.FileChoice
import telbevan.app.platform.PageProvider
import telbevan.app.platform.PlatformView
import kotlinx.coroutines.delay
import java.util.Locale

/** How long a fresh request waits before Yes becomes pressable, in milliseconds. */
private const val ARMING_MILLIS = 600L

/** The Web tab: notice banners, the page itself, the file chooser, and the
 *  page approval sheet drawn over the page. */
@Composable
fun WebTab(
    platform: PlatformView,
    provider: PageProvider,
    agreement: Agreement,
    host: String,
    modifier: Modifier = Modifier,
) {
    // Banners stack at the top, and the Box below takes all remaining height through weight(1f).
    // Inside the Box, later children paint over earlier ones, so the approval sheet covers the
    // file chooser, which covers the page.
    Column(modifier.fillMaxSize()) {
        // This banner has no dismiss button and stays for as long as providerAvailable is false.
        // It can show together with the identity banner and a notice, and each banner pushes the
        // page further down.
        if (!platform.providerAvailable) {
            Banner(stringResource(R.string.web_unavailable))
        }
        // Tell the person when the page is tied to a different identity.
        if (agreement == Agreement.DIFFERENT) {
            Banner(stringResource(R.string.web_other_identity))
        }
        // notice is a single nullable value, so at most one of these banners shows at a time. The
        // when covers null and every Notice value, so adding a new Notice will not compile until a
        // banner is chosen for it here.
        when (platform.notice) {
            null -> {}
            PlatformView.Notice.NO_FILE_APP ->
                Banner(stringResource(R.string.web_files_no_app), onDismiss = platform::dismissNotice)
            PlatformView.Notice.CAMERA_REFUSED ->
                Banner(stringResource(R.string.web_camera_refused), onDismiss = platform::dismissNotice)
            PlatformView.Notice.NO_APP ->
                Banner(stringResource(R.string.web_no_app), onDismiss = platform::dismissNotice)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // While crashed, the AndroidView leaves composition and the message takes its place,
            // but the file chooser and the approval sheet below still draw over it.
            if (platform.crashed) {
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        stringResource(R.string.web_crashed),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The page comes back only when the person asks for it.
                    Button(onClick = platform::reload) {
                        Text(stringResource(R.string.web_reload))
                    }
                }
            } else {
                // The factory runs when the view enters composition and receives the Context for
                // attach. If crashed goes from true back to false, this branch re-enters and the
                // factory runs again.
                AndroidView(factory = { platform.attach(it) }, modifier = Modifier.fillMaxSize())
            }
            platform.fileChoice?.let { plan -> FileChoiceSheet(plan, platform) }
            // The approval sheet is drawn over the page.
            provider.sheet?.let { sheet -> PageSheet(sheet, provider, host) }
        }
    }
    // Back on the file menu closes it.
    BackHandler(enabled = provider.sheet == null && platform.fileChoice != null) {
        // This is enabled only while no sheet is up, so when both overlays show, Back reaches the
        // sheet handler below and the file menu stays open.
        platform.cancelFileChoice()
    }
    // Back on the sheet declines the request, or dismisses a refusal.
    BackHandler(enabled = provider.sheet != null) {
        // Every sheet other than Refused is declined on Back. This includes Signing, which has no
        // buttons of its own, and Device.
        if (provider.sheet is PageProvider.Sheet.Refused) provider.dismiss()
        else provider.decline()
    }
}

/** The camera / library / files chooser a page's file input asks for, showing
 *  only the options in the plan. */
@Composable
private fun FileChoiceSheet(plan: FileChoice.Plan, platform: PlatformView) {
    // The scrim fills the whole Box at 40% alpha, and the chooser sits at its bottom edge.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
            // Tapping outside the sheet cancels the choice.
            .clickable(onClick = platform::cancelFileChoice),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet's own surface must CONSUME the tap, or tapping an option
        // reaches the scrim underneath and cancels the choice the user just made.
        Surface(Modifier.fillMaxWidth().clickable {}, tonalElevation = 3.dp) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    stringResource(R.string.web_files_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Each option in the plan gets one button, in the plan's order, and tapping it
                // passes that option straight to chooseFile.
                for (option in plan.options) {
                    TextButton(
                        onClick = { platform.chooseFile(option) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            stringResource(
                                when (option) {
                                    FileChoice.Option.PHOTO -> R.string.web_files_photo
                                    FileChoice.Option.VIDEO -> R.string.web_files_video
                                    // Only the files label depends on plan.multiple; the photo and
                                    // video labels do not change.
                                    FileChoice.Option.FILES ->
                                        if (plan.multiple) R.string.web_files_choose_many
                                        else R.string.web_files_choose
                                }
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Cancel does the same as a tap on the scrim.
                TextButton(onClick = platform::cancelFileChoice, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.review_cancel))
                }
            }
        }
    }
}

/**
 * Shows the message text, and adds a row of buttons only if an action or a dismiss callback is
 * given. The action button comes first, labelled with the pair's first value, and runs the pair's
 * second value.
 */
@Composable
private fun Banner(
    text: String,
    action: Pair<String, () -> Unit>? = null,
    onDismiss: (() -> Unit)? = null,
) {
    Surface(
        Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            if (action != null || onDismiss != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    action?.let { (label, run) -> TextButton(onClick = run) { Text(label) } }
                    onDismiss?.let { run -> TextButton(onClick = run) { Text(stringResource(R.string.web_dismiss)) } }
                }
            }
        }
    }
}

@Composable
private fun PageSheet(sheet: PageProvider.Sheet, provider: PageProvider, host: String) {
    // The surface fills the whole Box, so the page is fully hidden while any sheet shows. The
    // scroll keeps long transaction reviews reachable.
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (sheet) {
                is PageProvider.Sheet.Asking -> {
                    AskBody(sheet.ask, host, sheet.hardware)
                    // Yes stays disabled for ARMING_MILLIS after each new request;
                    // keyed on the ask, so every request arms afresh.
                    var armed by remember(sheet.ask) { mutableStateOf(false) }
                    // remember and LaunchedEffect share the same key, and keys compare by equals.
                    // A new ask therefore resets armed to false and restarts the wait. For
                    // example, if a request arrives at 0 ms, Yes enables at 600 ms. If another
                    // request replaces it at 300 ms, Yes enables at 900 ms instead.
                    LaunchedEffect(sheet.ask) { delay(ARMING_MILLIS); armed = true }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only Yes is held back by the arming delay; Cancel works at once.
                        Button(
                            onClick = provider::accept,
                            enabled = armed,
                        ) { Text(stringResource(yesLabel(sheet.ask))) }
                        TextButton(onClick = provider::decline) { Text(stringResource(R.string.review_cancel)) }
                    }
                }
                is PageProvider.Sheet.Signing -> {
                    // Signing shows progress with no buttons, so Back, which declines, is the only
                    // way out of it here.
                    AskBody(sheet.ask, host, sheet.hardware)
                    Text(
                        stringResource(R.string.web_signing),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Hardware accounts get a pointer to the device.
                    if (sheet.hardware) {
                        Text(
                            stringResource(R.string.review_ledger),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                is PageProvider.Sheet.Device -> {
                    // hardware is always true on this sheet, so text requests always show the
                    // hardware note here whatever the account.
                    AskBody(sheet.ask, host, true)
                    LedgerProblemText(sheet.problem)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Continue goes to provider.onDevice and Back goes to
                        // provider.onDeviceDecline, not to the plain accept and decline.
                        Button(onClick = provider::onDevice) {
                            Text(stringResource(R.string.hardware_confirm_button))
                        }
                        TextButton(onClick = provider::onDeviceDecline) {
                            Text(stringResource(R.string.back_button))
                        }
                    }
                }
                is PageProvider.Sheet.Refused -> {
                    Text(
                        stringResource(R.string.web_refused_title),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // The refusal reason shows in the error color, under a fixed title.
                    Text(
                        refusalText(sheet.reason, sheet.detail),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Button(onClick = provider::dismiss) {
                        Text(stringResource(R.string.review_close))
                    }
                }
            }
        }
    }
}

/**
 * Returns a string resource id for the Yes button. Connect is a single object, so it is matched by
 * equality while the other cases are matched by type. The when is exhaustive, so a new Ask case
 * must get a label here.
 */
private fun yesLabel(ask: PageProvider.Ask): Int = when (ask) {
    PageProvider.Ask.Connect -> R.string.web_connect_allow
    is PageProvider.Ask.SignIn -> R.string.web_signin_button
    is PageProvider.Ask.Message, is PageProvider.Ask.Transaction -> R.string.web_sign_button
}

@Composable
private fun AskBody(ask: PageProvider.Ask, host: String, hardware: Boolean) {
    // AskBody has no layout of its own and adds its Texts straight into the caller's Column, so
    // PageSheet's 16 dp spacing falls between each line.
    Text(stringResource(R.string.review_from), style = MaterialTheme.typography.labelMedium)
    Text(host, style = MaterialTheme.typography.headlineMedium)
    when (ask) {
        PageProvider.Ask.Connect -> {
            Text(stringResource(R.string.web_connect_title), style = MaterialTheme.typography.titleMedium)
            // The host fills the argument of the connect body string.
            Text(
                stringResource(R.string.web_connect_body, host),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        is PageProvider.Ask.SignIn -> {
            // The address always shows in monospace. The statement, nonce, issued and expiry lines
            // appear only when the request carried them.
            val signIn = ask.signIn
            Text(stringResource(R.string.web_signin_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.web_signin_body, signIn.domain), style = MaterialTheme.typography.bodyMedium)
            signIn.statement?.let { Text(stringResource(R.string.web_signin_says, it), style = MaterialTheme.typography.bodyMedium) }
            Mono(signIn.address)
            // The optional terms the dapp sent.
            signIn.nonce?.let { Text(stringResource(R.string.web_signin_nonce, it), style = MaterialTheme.typography.bodySmall) }
            signIn.issuedAt?.let { Text(stringResource(R.string.web_signin_issued, it), style = MaterialTheme.typography.bodySmall) }
            signIn.expirationTime?.let { Text(stringResource(R.string.web_signin_expires, it), style = MaterialTheme.typography.bodySmall) }
            if (hardware) LedgerTextNote()
        }
        is PageProvider.Ask.Message -> {
            Text(stringResource(R.string.web_message_title), style = MaterialTheme.typography.titleMedium)
            // let yields the Unit from Text, which is not null, so the run branch is taken only
            // when text itself is null.
            ask.text?.let {
                Text(stringResource(R.string.web_message_text_body), style = MaterialTheme.typography.bodyMedium)
                Text(it, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
            } ?: run {
                // No readable text: warn, then show the raw bytes as hex.
                Text(
                    stringResource(R.string.web_message_digest_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                // Each byte becomes two lowercase hex digits, and a negative byte prints as its
                // unsigned value, so the bytes 10 and -1 give 0aff. Locale.ROOT keeps the digits
                // ASCII on every device locale.
                Mono(ask.bytes.joinToString("") { "%02x".format(Locale.ROOT, it) })
            }
            if (hardware) LedgerTextNote()
        }
        is PageProvider.Ask.Transaction -> TransactionBody(ask, host)
    }
}

/** A note shown on text signing requests for hardware accounts. */
@Composable
private fun LedgerTextNote() {
    // A divider sets the note apart from the request text above it.
    HorizontalDivider()
    Text(stringResource(R.string.web_ledger_text_title), style = MaterialTheme.typography.labelLarge)
    Text(stringResource(R.string.web_ledger_text_body), style = MaterialTheme.typography.bodyMedium)
}

/**
 * The review reads top to bottom: heading, actions, warning for unknown programs, whether the
 * wallet is writable, fee, cosigners, awaited signers, lookup-table note, and finally the list of
 * programs.
 */
@Composable
private fun TransactionBody(ask: PageProvider.Ask.Transaction, host: String) {
    val review = ask.review
    Text(
        stringResource(R.string.review_review_title),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(stringResource(R.string.web_tx_body), style = MaterialTheme.typography.bodyMedium)

    HorizontalDivider()
    Text(stringResource(R.string.review_what_it_does), style = MaterialTheme.typography.labelLarge)
    for (action in review.actions) ActionText(action)

    // The unknown-program warning names the requesting host.
    if (review.programs.any { it.kind == ProgramKind.UNKNOWN }) {
        // The warning shows once, however many calls go to unknown programs.
        Text(
            stringResource(R.string.review_unknown_warning, host),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }

    // The writable flag picks one of two fixed strings.
    Text(
        stringResource(if (review.walletWritable) R.string.review_writable else R.string.review_not_writable),
        style = MaterialTheme.typography.bodyMedium,
    )
    FeeText(review.walletPaysFee, review.feePayer, review.priorityFeeLamports)

    // The cosigners are joined with a comma and a space, so A and B read as A, B. The line is
    // skipped when there are none.
    if (review.cosigners.isNotEmpty()) {
        Text(
            stringResource(R.string.review_cosigned, review.cosigners.joinToString(", ")),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
    // The awaited signers are listed the same way, and only when the list is not empty.
    if (review.awaiting.isNotEmpty()) {
        Text(
            stringResource(R.string.web_tx_awaiting, review.awaiting.joinToString(", ")),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
    if (review.usesLookupTables) {
        Text(stringResource(R.string.review_lookup_tables), style = MaterialTheme.typography.bodySmall)
    }

    Text(stringResource(R.string.review_programs), style = MaterialTheme.typography.labelLarge)
    // Each program call gets its own line, so a program called twice is listed twice.
    for (call in review.programs) {
        Text(programName(call.kind, call.programId), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Mono(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
    )
}

/**
 * This is a composable because stringResource needs composition. CHECKS and FAILED use their
 * detailed string when detail is present and a plain one otherwise. PRIORITY_FEE always uses one
 * string, with detail or an empty argument. The other reasons ignore detail.
 */
@Composable
private fun refusalText(reason: PageProvider.Refusal, detail: String?): String =
    when (reason) {
        PageProvider.Refusal.CHECKS ->
            detail?.let { stringResource(R.string.web_refused_checks_detail, it) }
                ?: stringResource(R.string.web_refused_checks)
        PageProvider.Refusal.FAILED ->
            detail?.let { stringResource(R.string.web_refused_failed_detail, it) }
                ?: stringResource(R.string.web_refused_failed)
        PageProvider.Refusal.PRIORITY_FEE ->
            stringResource(R.string.review_problem_priority_fee, detail ?: "")
        PageProvider.Refusal.GIVES_AWAY_THE_WALLET ->
            stringResource(R.string.review_problem_gives_away)
        PageProvider.Refusal.DURABLE_NONCE ->
            stringResource(R.string.review_problem_durable_nonce)
        PageProvider.Refusal.MESSAGE_IS_TRANSACTION ->
            stringResource(R.string.web_refused_message_is_transaction)
        // The when covers every Refusal, so a new reason must get its text here before this
        // compiles.
        PageProvider.Refusal.HARDWARE -> stringResource(R.string.web_refused_hardware)
        PageProvider.Refusal.APP_STATEMENT -> stringResource(R.string.web_refused_app_statement)
        PageProvider.Refusal.UNSUPPORTED_MESSAGE -> stringResource(R.string.web_refused_unsupported_message)
    }
