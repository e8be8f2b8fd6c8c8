/*
 * Runs AndroidFilePicker on a Robolectric activity. open takes one option of a FileChoice.Plan,
 * starts an activity for it, and once that activity returns answers the callback with a
 * FilePicker.Result. It also records the trip as a BriefAbsence. The photo option first asks a
 * fake CameraPermission, then starts image capture into a content URI, and clearCaptures removes
 * those files.
 */
package telbevan.app.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import telbevan.app.BriefAbsence
import telbevan.app.verify.CameraPermission

@RunWith(RobolectricTestRunner::class)
class AndroidFilePickerTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java)
    private val activity = controller.get()
    private val absence = BriefAbsence { 0L }
    /**
     * granted and asked back the fake CameraPermission: what it reports, and how often it was
     * asked.
     */
    private var granted = false
    private var asked = 0
    /**
     * The picker is built against the activity first; setup then brings the activity through its
     * lifecycle.
     */
    private val picker = AndroidFilePicker(activity, absence) {
        object : CameraPermission {
            override fun granted() = granted
            override fun request() { asked++ }
        }
    }.also { controller.setup() }
    private val results = mutableListOf<FilePicker.Result>()
    /**
     * PHOTO and FILES are offered, several files are allowed, and no option opens directly.
     */
    private val plan = FileChoice.Plan(listOf(FileChoice.Option.PHOTO, FileChoice.Option.FILES), true, null)

    private fun answer(code: Int, data: Intent?) {
        // Takes the pending start, so each answer matches exactly one open.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, code, data)
    }

    @Test
    fun theChooserAnswersWithWhatWasPickedAndCountsAsABriefAbsence() {
        picker.open(FileChoice.Option.FILES, plan) { results += it }
        // Opening the chooser marks the coming stop as a FILES absence, read right after
        // onStopped(false).
        assertEquals(BriefAbsence.Reason.FILES, absence.run { onStopped(false); held })
        val uri = Uri.parse("content://files/1")
        answer(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri, (results.single() as FilePicker.Result.Chosen).uris.single())
        picker.open(FileChoice.Option.FILES, plan) { results += it }
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled result gives Cancelled, not an empty Chosen.
        assertEquals(FilePicker.Result.Cancelled, results.last())
    }

    @Test
    fun theCameraAsksForItsPermissionFirstAndWritesIntoTheCaptures() {
        picker.open(FileChoice.Option.PHOTO, plan) { results += it }
        // Without permission the picker answers CameraRefused at once and asks for the permission
        // once.
        assertEquals(listOf<FilePicker.Result>(FilePicker.Result.CameraRefused), results)
        assertEquals(1, asked)
        granted = true
        picker.open(FileChoice.Option.PHOTO, plan) { results += it }
        // peek leaves the start pending, so answer below can still take it.
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The capture target is a content URI under the app's captures authority.
        assertTrue(output.toString().startsWith("content://telbevan.app.captures/captures/"))
        // The camera app wrote nothing: the capture is cancelled and its file gone.
        answer(Activity.RESULT_OK, null)
        assertEquals(FilePicker.Result.Cancelled, results.last())
        // Removes the capture files so none outlive the test.
        picker.clearCaptures()
    }
}
