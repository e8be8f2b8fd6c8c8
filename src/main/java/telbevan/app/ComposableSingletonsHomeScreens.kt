package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button label contents used by the home screens. */
internal object ComposableSingletonsHomeScreens {

    /**
     * RowScope receiver matches the Material3 Button content slot. The label is looked up during
     * composition, so it follows configuration changes such as locale.
     */
    internal val `lambda$_830116506`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_check_button))
    }

    internal val `lambda$_136655345`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_button))
    }

    /**
     * Three more values below show this same retry label. Each is its own instance, so change them
     * together.
     */
    internal val `lambda$_566313651`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val `lambda$_781142804`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_check_button))
    }

    internal val `lambda$_1280037389`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val `lambda$_480525449`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val `lambda$_695354602`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rotation_cancel_retry))
    }

    internal val `lambda$_1809299790`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recovery_finish_button))
    }
}
