package telbevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.Executor

/**
 * A note that this build stands in for a fuller one, shown until it is dismissed; the dismissal is
 * kept in [store], which is read and written on [background].
 */
class PlaceholderNote(private val store: PlaceholderNoteStore, private val background: Executor) {
    /** False until the store has been read, so a dismissed note never flashes up. */
    var shown by mutableStateOf(false)
        private set

    init {
        background.execute { if (!store.dismissed()) shown = true }
    }

    fun dismiss() {
        shown = false
        background.execute { store.dismiss() }
    }
}

/** Shows the placeholder note with a button to dismiss it, unless [PlaceholderNote.shown] is false. */
@Composable
fun PlaceholderNoteCard(note: PlaceholderNote) {
    // Returns before emitting anything, so a hidden note takes no space in the layout.
    if (!note.shown) {
        return
    }
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        // End and bottom padding are smaller than start and top, so the dismiss button sits closer
        // to those edges.
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.placeholder_note), style = MaterialTheme.typography.bodyMedium)
            // The button calls note.dismiss directly; whether the card then disappears depends on
            // shown.
            TextButton(note::dismiss, content = { Text(stringResource(R.string.placeholder_note_dismiss)) })
        }
    }
}
