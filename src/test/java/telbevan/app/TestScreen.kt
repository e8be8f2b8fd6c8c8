package telbevan.app

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Reads and taps what an activity composed, through its semantics. */
class TestScreen(private val activity: ComponentActivity) {
    init {
        // Animations off, as for any UI test: a busy bar then waits instead of asking for frame after frame.
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** The composed nodes of a dialog in front, or else of the activity's window and the popups (menus) over it. */
    private fun nodes(): List<SemanticsNode> {
        repeat(3) {
            Snapshot.sendApplyNotifications()
            pump()
            settle()
        }
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // A dialog in front is what the person reads and taps.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        val windows = dialog?.let(::listOf) ?: (listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().windowViews).distinct()
        return windows.mapNotNull(::find).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    }

    /**
     * Compose keeps one dispatcher per thread for the whole run; a dispatch that Robolectric's
     * looper reset dropped between test classes leaves it waiting for good, with effects and
     * recompositions queued behind it. Running its callback by hand, its tasks and then a frame,
     * frees it.
     */
    private fun pump() {
        val dispatcher = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
            .apply { isAccessible = true }.get(dispatcher)
        (callback as Runnable).run()
        (callback as Choreographer.FrameCallback).doFrame(SystemClock.uptimeNanos())
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The node's text, a field's, or an icon's description. */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: config.getOrNull(SemanticsProperties.EditableText)?.text
        ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    fun shows(text: String) = texts().contains(text)

    fun texts() = nodes().mapNotNull { it.text() }

    /** Waits for work on other threads, and the app's own delays, to show [text]: up to two seconds. */
    fun awaits(text: String) = (1..40).any { shows(text) || false.also { pause() } }

    /** Waits as [awaits] for a text that holds [part]. */
    fun awaitsPart(part: String) = (1..40).any { nodes().any { it.text()?.contains(part) == true } || false.also { pause() } }

    /** Lets 50 ms pass, on the host's clock and on the looper's. */
    private fun pause() {
        Thread.sleep(50)
        ShadowSystemClock.advanceBy(Duration.ofMillis(50))
    }

    /** Types [text] into the field labelled [label], or into the one field when [label] is null. */
    fun type(label: String?, text: String) {
        val field = nodes().first { node -> node.config.getOrNull(SemanticsActions.SetText) != null && (label == null || node.all().any { it.text() == label }) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** Ticks the check box on screen (the one beside its label). */
    fun tick() {
        val box = nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        box.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Ticks the checkbox beside [label]. */
    fun tick(label: String) {
        val row = nodes().first { row -> row.children.any { it.text() == label } }
        row.children.first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Moves the focus into the field labelled [label]. */
    fun focus(label: String) {
        val field = nodes().first { node -> node.config.getOrNull(SemanticsActions.SetText) != null && node.all().any { it.text() == label } }
        field.config[SemanticsActions.RequestFocus].action!!.invoke()
    }

    /** Taps the first [label] on screen, on the innermost clickable that holds it (a sheet's button, not its scrim). */
    fun click(label: String) {
        val hits = nodes().filter { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.all().any { it.text() == label } }
        val button = hits.first { hit -> hits.none { it.id != hit.id && hit.all().any { inner -> inner.id == it.id } } }
        // A person cannot tap a disabled button; neither may a test.
        check(SemanticsProperties.Disabled !in button.config) { "$label is disabled" }
        button.config[SemanticsActions.OnClick].action!!.invoke()
    }

    companion object {
        /** Runs what is due on the main looper; a busy bar's endless frames would keep `idle()` from ever returning. */
        fun settle() {
            val looper = shadowOf(Looper.getMainLooper())
            repeat(1000) { if (looper.isIdle) return else looper.runOneTask() }
        }

        /** Takes every window down, so that a test's compositions, and their endless frames, end with it instead of running on in later tests. */
        fun closeWindows() {
            val global = WindowManagerGlobal.getInstance()
            global.windowViews.toList().forEach { global.removeView(it, true) }
        }

        /** CameraX outlives a test's activity, its threads posting to the main looper into later tests: shut it after a test that used it. */
        fun releaseCamera() {
            val done = ProcessCameraProvider.shutdown()
            val looper = shadowOf(Looper.getMainLooper())
            // Task by task: a screen's endless animation would keep `idle()` from returning.
            repeat(500) { if (done.isDone) return else if (!looper.isIdle) looper.runOneTask() else Thread.sleep(10) }
        }
    }
}
