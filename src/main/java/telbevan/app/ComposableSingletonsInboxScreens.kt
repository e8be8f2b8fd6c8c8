package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button label contents used by the inbox screens. */
internal object ComposableSingletonsInboxScreens {

    /**
     * Held once in this object, so each caller passes the same lambda instance on every
     * recomposition.
     */
    internal val `lambda$_641447942`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_button))
    }

    internal val `lambda$_784617836`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_list_more))
    }
}

@Composable internal fun RowScope.inboxBackLabel() = ComposableSingletonsInboxScreens.`lambda$_641447942`(this)

@Composable internal fun RowScope.inboxMoreLabel() = ComposableSingletonsInboxScreens.`lambda$_784617836`(this)
