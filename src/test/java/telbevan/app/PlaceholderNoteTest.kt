/*
 * Checks that dismissing a PlaceholderNote is kept in a PlaceholderNoteStore over a temporary
 * folder.
 */
package telbevan.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.Executor

class PlaceholderNoteTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theNoteShowsUntilDismissedAndStaysDismissedAcrossARestart() {
        val store = PlaceholderNoteStore(folder.newFolder("vault"))
        // This executor runs each task at once on the calling thread, so whatever the note hands
        // it finishes before the next assertion.
        val inline = Executor { it.run() }
        val note = PlaceholderNote(store, inline)
        assertTrue(note.shown)
        note.dismiss()
        assertFalse(note.shown)
        // A second note over the same store plays the part of a restart.
        assertFalse(PlaceholderNote(store, inline).shown)
    }
}
