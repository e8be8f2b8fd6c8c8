package telbevan.app.platform

import android.net.Uri

/** Opens what a page's file input asked for: the camera or the system's file chooser. */
interface FilePicker {
    val hasCamera: Boolean

    /** Opens [option]; [done] gets the one answer, on the main thread. */
    fun open(option: FileChoice.Option, plan: FileChoice.Plan, done: (Result) -> Unit)

    sealed interface Result {
        class Chosen(val uris: Array<Uri>) : Result
        data object Cancelled : Result

        /** Nothing on the device can open the chooser or the camera. */
        data object NoApp : Result

        /** The camera may not be used; the permission has been asked for. */
        data object CameraRefused : Result
    }
}
