/*
 * Defines button labels as top-level composable lambdas, each resolving one string resource during
 * composition and drawing it as a single Text. The RowScope receiver matches the content slot of a
 * Material3 Button, so callers pass these values straight in. They share no state and need no call
 * order.
 */
package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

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
