/*
 * Holds composable lambdas that the verification screens pass into slots: the ones with a RowScope
 * receiver fit button content, and the plain ones fit title, body or label slots. Each val is
 * created once in the object, so callers pass the same instance on every recomposition. Texts are
 * read with stringResource at composition, and a few entries add a fixed style, colour or progress
 * bar.
 */
package telbevan.app.verify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import telbevan.app.R

// Shared button labels and text content for the verification screens.
object VerifyScreensLabels {
    /**
     * Internal visibility limits these lambdas to this module; none takes parameters, so a screen
     * needing different text must define its own entry.
     */
    internal val recoverWhichButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.recover_which_button)
        )
    }

    internal val claimUsernameSkip: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.claim_username_skip)
        )
    }

    /**
     * The explicit titleLarge style replaces the text style the enclosing button provides, so this
     * label is larger than the plain button labels here.
     */
    internal val verifyHandoffContinue: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_continue),
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val verifyHandoffBackButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_back_button)
        )
    }

    /**
     * With no RowScope receiver, this fits a plain composable slot such as a text field label
     * rather than button content.
     */
    internal val recoverPasswordLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.recover_password_label)
        )
    }

    internal val recoverPasswordAgainLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.recover_password_again_label)
        )
    }

    internal val recoverPasswordButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.recover_password_button)
        )
    }

    /**
     * verifyRetryButtonAfterFailure and verifyRetryButtonWhenUnavailable show the same retry string
     * but are separate instances, so restyling one leaves the others unchanged.
     */
    internal val verifyRetryButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_retry_button)
        )
    }

    /**
     * Emits a Text and a progress bar with no layout of its own, so the caller's container decides
     * placement: a Column stacks them, while a Box would overlap them. With no progress value the
     * bar is indeterminate, and fillMaxWidth spans the width the parent allows.
     */
    internal val verifyChecking: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_checking),
            style = MaterialTheme.typography.headlineSmall
        )
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val verifyOneMoreButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_one_more_button)
        )
    }

    /**
     * Same shape as verifyChecking; only the string differs.
     */
    internal val verifyBinding: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_binding),
            style = MaterialTheme.typography.headlineSmall
        )
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val verifyDoneButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_done_button)
        )
    }

    internal val verifyRetryButtonAfterFailure: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_retry_button)
        )
    }

    internal val verifyRetryButtonWhenUnavailable: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_retry_button)
        )
    }

    internal val verifyStopConfirm: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_stop_confirm)
        )
    }

    internal val verifyStopKeep: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_stop_keep)
        )
    }

    /**
     * Plain lambdas like this one and verifyStopBody match the types of the title and text slots
     * of a Material 3 AlertDialog.
     */
    internal val verifyStopTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_stop_title)
        )
    }

    internal val verifyStopBody: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_stop_body)
        )
    }

    /**
     * Like verifyHandoffContinue, this overrides the button text style with titleLarge; changing
     * one does not change the other.
     */
    internal val verifyStartButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_start_button),
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val verifyCancelButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_cancel_button)
        )
    }

    /**
     * The colour is fixed to white rather than taken from the theme, so it does not follow light
     * or dark theme changes. TextAlign.Center only has a visible effect when the Text is wider
     * than its content, for example when it wraps onto several lines.
     */
    internal val verifyFlashHeadsUp: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_flash_heads_up),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * White counterpart of verifyCancelButton. Both read verify_cancel_button, so a wording change
     * reaches both.
     */
    internal val verifyCancelButtonWhileCapturing: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_cancel_button),
            color = Color.White
        )
    }

    internal val verifyPicturesLink: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_pictures_link)
        )
    }

    /**
     * These waiting entries read their own verify_handoff_waiting strings, separate from
     * verifyHandoffContinue and verifyHandoffBackButton, so each can be reworded alone.
     */
    internal val verifyHandoffWaitingSwitch: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_switch)
        )
    }

    internal val verifyHandoffWaitingDismiss: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_dismiss)
        )
    }

    internal val verifyHandoffWaitingTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_title)
        )
    }

    internal val verifyHandoffWaitingBody: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_body)
        )
    }
}
