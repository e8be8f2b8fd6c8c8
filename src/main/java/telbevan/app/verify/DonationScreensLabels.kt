/*
 * Holds four button-content lambdas for the donation screens; each resolves its string resource
 * when composed, so the label follows the current locale and configuration.
 */
package telbevan.app.verify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import telbevan.app.R

// Shared button labels for the donation screens.
object DonationScreensLabels {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can
     * be passed directly as button content.
     */
    internal val donationContinue: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.donation_continue)
        )
    }

    internal val donationNotNow: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.donation_not_now)
        )
    }

    internal val donationSettingsKeep: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.donation_settings_keep)
        )
    }

    internal val donationSettingsDelete: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.donation_settings_delete)
        )
    }
}
