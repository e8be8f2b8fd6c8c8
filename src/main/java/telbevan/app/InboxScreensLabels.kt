/*
 * Holds inbox button label lambdas and adds RowScope extension composables that run them with the
 * caller's row scope, so they can be called directly inside row content.
 */
package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button label contents used by the inbox screens. */
internal object InboxScreensLabels {

    internal val backButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_button))
    }

    internal val profileListMore: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_list_more))
    }
}

/**
 * Passing this as the argument is how a lambda with a receiver is called in plain function form.
 */
@Composable internal fun RowScope.inboxBackLabel() = InboxScreensLabels.backButton(this)

@Composable internal fun RowScope.inboxMoreLabel() = InboxScreensLabels.profileListMore(this)
