package telbevan.app.platform

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import telbevan.app.BriefAbsence
import telbevan.app.verify.CameraPermission
import java.io.File

/**
 * [FilePicker] on Android: the system's file chooser, or the camera app writing into the app's
 * captures folder (shared through its FileProvider). The time away in either counts as a brief
 * absence. Made during the activity's onCreate, as its result launcher must be.
 */
class AndroidFilePicker(
    private val activity: FragmentActivity,
    private val absence: BriefAbsence,
    private val camera: () -> CameraPermission,
) : FilePicker {
    private var waiting: ((ActivityResult) -> Unit)? = null

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        absence.pickerClosed()
        val done = waiting
        waiting = null
        done?.invoke(result)
    }

    override val hasCamera: Boolean
        get() = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    override fun open(option: FileChoice.Option, plan: FileChoice.Plan, done: (FilePicker.Result) -> Unit) {
        if (option == FileChoice.Option.FILES) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, plan.multiple)
            return launch(intent, done) { result -> chosen(result.data) }
        }
        val permission = camera()
        if (!permission.granted()) {
            // The page's input is answered now; the person tries again once the camera is allowed.
            permission.request()
            return done(FilePicker.Result.CameraRefused)
        }
        val photo = option == FileChoice.Option.PHOTO
        val file = File(captures(), "capture-${System.currentTimeMillis()}.${if (photo) "jpg" else "mp4"}")
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
        val intent = Intent(if (photo) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(intent, done) { result ->
            if (result.resultCode == Activity.RESULT_OK && file.length() > 0) arrayOf(uri)
            else null.also { file.delete() }
        }
    }

    /** Deletes what the camera left for pages, which is only needed until a page has read it. */
    fun clearCaptures() {
        captures().listFiles()?.forEach { it.delete() }
    }

    private fun launch(intent: Intent, done: (FilePicker.Result) -> Unit, uris: (ActivityResult) -> Array<Uri>?) {
        waiting = { result ->
            val chosen = if (result.resultCode == Activity.RESULT_OK) uris(result) else null
            done(chosen?.let { FilePicker.Result.Chosen(it) } ?: FilePicker.Result.Cancelled)
        }
        absence.pickerOpened()
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            absence.pickerClosed()
            waiting = null
            done(FilePicker.Result.NoApp)
        }
    }

    private fun chosen(data: Intent?): Array<Uri>? {
        val clip = data?.clipData
        val uris = if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data?.data?.let { arrayOf(it) }
        return uris?.takeIf { it.isNotEmpty() }
    }

    private fun captures(): File = File(activity.cacheDir, "captures").apply { mkdirs() }

    private companion object {
        /** The FileProvider the manifest declares over `R.xml.captures`. */
        const val AUTHORITY = "telbevan.app.captures"
    }
}
