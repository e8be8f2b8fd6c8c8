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
object ComposableSingletonsVerifyScreens {
    /**
     * Each val here is created once, when the object is first used, and reused on every
     * recomposition. stringResource still resolves per composition, so locale changes show.
     */
    internal val `lambda$846486855`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.recover_which_button)
        )
    }

    internal val `lambda$-1875574675`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.claim_username_skip)
        )
    }

    /**
     * titleLarge makes this label bigger than the plain button labels, which keep the default
     * style.
     */
    internal val `lambda$24754594`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_continue),
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val `lambda$719401601`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_back_button)
        )
    }

    /**
     * A plain () -> Unit with no RowScope receiver, so it fits slots other than button content.
     */
    internal val `lambda$-1930579318`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.recover_password_label)
        )
    }

    internal val `lambda$-1534418879`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.recover_password_again_label)
        )
    }

    internal val `lambda$1414048608`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.recover_password_button)
        )
    }

    /**
     * lambda$124030058 and lambda$-1518361513 show the same retry string but are separate
     * instances, so restyling one leaves the others unchanged.
     */
    internal val `lambda$2108695615`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_retry_button)
        )
    }

    /**
     * Emits a Text and a bar with no wrapping layout, so the caller's container decides whether
     * they stack. The indicator gets no progress value, so it runs indeterminately.
     */
    internal val `lambda$1969109280`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_checking),
            style = MaterialTheme.typography.headlineSmall
        )
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val `lambda$945762319`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_one_more_button)
        )
    }

    /**
     * Same shape as lambda$1969109280; only the string differs.
     */
    internal val `lambda$-241916995`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_binding),
            style = MaterialTheme.typography.headlineSmall
        )
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val `lambda$-1265263956`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_done_button)
        )
    }

    internal val `lambda$124030058`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_retry_button)
        )
    }

    internal val `lambda$-1518361513`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_retry_button)
        )
    }

    internal val `lambda$-914721631`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_stop_confirm)
        )
    }

    internal val `lambda$-1953306205`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_stop_keep)
        )
    }

    internal val `lambda$-1368212824`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_stop_title)
        )
    }

    internal val `lambda$-1887505111`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_stop_body)
        )
    }

    internal val `lambda$-1684838430`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_start_button),
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val `lambda$-1661406053`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_cancel_button)
        )
    }

    /**
     * Color.White is fixed rather than taken from the theme, so the surface behind this text must
     * give the contrast in both light and dark themes.
     */
    internal val `lambda$-36408207`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_flash_heads_up),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * White counterpart of lambda$-1661406053. Both read verify_cancel_button, so a wording change
     * reaches both.
     */
    internal val `lambda$-1090131728`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_cancel_button),
            color = Color.White
        )
    }

    internal val `lambda$-1969613205`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_pictures_link)
        )
    }

    internal val `lambda$-1350104443`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_switch)
        )
    }

    internal val `lambda$-1943467010`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_dismiss)
        )
    }

    internal val `lambda$1261995609`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_title)
        )
    }

    internal val `lambda$275412920`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.verify_handoff_waiting_body)
        )
    }
}
