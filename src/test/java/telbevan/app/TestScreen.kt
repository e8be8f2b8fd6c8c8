package telbevan.app

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.ContinuationInterceptor

/** Reads and taps what an activity composed, through its semantics. */
class TestScreen(private val activity: ComponentActivity) {
    /** The composed nodes of the activity's window and of the popups (menus) over it. */
    private fun nodes(): List<SemanticsNode> {
        repeat(3) {
            Snapshot.sendApplyNotifications()
            pump()
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val windows = (listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().windowViews).distinct()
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
        (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    fun shows(text: String) = nodes().any { it.text() == text }

    /** Waits for work on other threads to show [text]: up to two seconds. */
    fun awaits(text: String) = (1..40).any { shows(text) || false.also { Thread.sleep(50) } }

    /** Types [text] into the field labelled [label], or into the one field when [label] is null. */
    fun type(label: String?, text: String) {
        val field = nodes().first { node -> node.config.getOrNull(SemanticsActions.SetText) != null && (label == null || node.all().any { it.text() == label }) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    fun click(label: String) {
        val button = nodes().first { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.all().any { it.text() == label } }
        button.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
