/*
 * Holds fixed button labels as composable lambdas with a RowScope receiver, the shape that
 * Material3 button content slots take. Each lambda looks up its text with stringResource during
 * composition, so the text follows the current locale. Several entries show the same resource and
 * differ only by name.
 */
package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button label contents used by the home screens. */
internal object HomeScreensLabels {

    /**
     * Shows the same text as rotationCancelCheckButtonAfterScanExpired, so editing that string
     * resource changes both labels.
     */
    internal val rotationCancelCheckButtonWhenIdle: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_check_button))
    }

    internal val rotationCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_button))
    }

    /**
     * This label and the other three retry labels all read rotation_cancel_retry, so they differ
     * only in which value a caller picks.
     */
    internal val rotationCancelRetryAfterRelayerDown: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val rotationCancelCheckButtonAfterScanExpired: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_check_button))
    }

    internal val rotationCancelRetryAfterSent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val rotationCancelRetryAfterDeviceProblem: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val rotationCancelRetryAfterFailure: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val recoveryFinishButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recovery_finish_button))
    }
}
