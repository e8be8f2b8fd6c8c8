package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button label content used by the placeholder note. */
internal object PlaceholderNoteLabels {

    /**
     * The label is read during composition, so it follows the current locale.
     */
    internal val placeholderNoteDismiss: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.placeholder_note_dismiss))
    }
}
