package telbevan.app.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import telbevan.app.R

/**
 * Each lambda is the content of a RowScope slot, such as a button's, showing one string resource.
 * Being object fields, they are built once, not on each recomposition.
 */
@Suppress("MagicNumber", "EnumNaming", "TooManyFunctions", "UnusedPrivateMember")
object ComposableSingletons {
    internal val `lambda-1` : @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_hardware_button))
    }

    internal val `lambda-2` : @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_retry))
    }

    internal val `lambda-3` : @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_retry))
    }

    internal val `lambda-4` : @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(id = R.string.profile_list_more))
    }
}
