/*
 * Supplies button labels as RowScope composables, so each one can be passed directly as a button's
 * content, with the text read from string resources.
 */
package telbevan.app.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import telbevan.app.R

object ProfileSectionLabels {
    internal val profileHardwareButton: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_hardware_button))
    }

    internal val profileRetryCounts: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_retry))
    }

    /**
     * Shows the same profile_retry text as profileRetryCounts but is a separate value, so the
     * counts and the follow list each have their own retry label.
     */
    internal val profileRetryFollowList: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_retry))
    }

    internal val profileListMore: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_list_more))
    }
}
