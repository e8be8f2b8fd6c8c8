package telbevan.app.verify

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import telbevan.app.R

/** The camera screen shown while a check is running. */
@Composable
private fun Capturing(controller: VerifyController, capture: CameraCapture) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so recompositions keep handing the same view to the camera that was started on
    // it.
    val previewView = remember {
        // COMPATIBLE mode draws through a TextureView, which follows the rounded clip applied to
        // the preview box below.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    // Keyed on the activity, so flags and brightness are undone on the old window before a new one
    // is set up.
    DisposableEffect(activity) {
        // Keep the screen on and out of screenshots, and lift the backlight to full while capturing.
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
        // The old brightness is read before the override so it can be put back on dispose; with no
        // window it stays null and nothing is restored.
        val previous = window?.attributes?.screenBrightness
        window?.let {
            // Changing the returned LayoutParams alone has no effect, so they are set back on the
            // window to apply the override.
            it.attributes = it.attributes.apply {
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            }
        }
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
            if (previous != null) {
                window?.let { it.attributes = it.attributes.apply { screenBrightness = previous } }
            }
        }
    }
    // Only while this screen is up.
    DisposableEffect(lifecycleOwner) {
        // Keyed on the lifecycle owner, so a new owner stops the old session and starts a fresh
        // one.
        capture.start(previewView, lifecycleOwner, controller::onFrame, controller::onSound)
        onDispose { capture.stop() }
    }
    val whiteout = controller.flash
    val onWhiteout = whiteout != null
    val highFive = controller.phase == Phase.HIGH_FIVE
    val prompt = controller.prompt
    val ink = Color.White

    Box(
        Modifier.fillMaxSize().background(if (whiteout != null) Color(whiteout.argb()) else Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OnColour {
                Text(
                    stringResource(when {
                        // Order matters: the countdown wins over connecting, and both win over the
                        // step titles.
                        controller.waitingToStart -> R.string.verify_countdown
                        controller.connecting -> R.string.verify_connecting
                        highFive -> R.string.verify_step_high_five
                        else -> R.string.verify_step_wave
                    }),
                    style = MaterialTheme.typography.titleMedium,
                    color = ink,
                    textAlign = TextAlign.Center,
                )
            }
            val previewOutline = RoundedCornerShape(24.dp)
            Box(
                Modifier
                    .fillMaxWidth(if (onWhiteout) 0.42f else 0.7f)
                    .aspectRatio(0.75f)
                    .clip(previewOutline),
                contentAlignment = Alignment.Center,
            ) {
                AndroidView(
                    factory = remember(previewView) {
                        { previewView }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                FramingGuide(
                    highFive = highFive,
                    framed = controller.framed,
                    faceInView = controller.faceInView,
                    seenFace = controller.seenFace,
                    seenHand = controller.seenHand,
                )
            }
            // Progress shows only once the countdown is over and the connection is made.
            if (!controller.waitingToStart && !controller.connecting) {
                OnColour {
                    CheckProgress(
                        asked = controller.promptsAsked,
                        answered = controller.promptsAnswered,
                        flashed = controller.flashed,
                    )
                }
            }
            // A live prompt replaces the phase title, and the title stays hidden while connecting.
            if (prompt != null) {
                OnColour { PromptText(prompt, highFive = controller.phase == Phase.HIGH_FIVE, onColour = true) }
            } else if (!controller.connecting) {
                OnColour {
                    Text(
                        stringResource(if (highFive) R.string.verify_phase_high_five else R.string.verify_phase_wave),
                        style = if (onWhiteout) {
                            MaterialTheme.typography.titleLarge
                        } else {
                            MaterialTheme.typography.titleMedium
                        },
                        color = ink,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            hintText(controller.hint)?.let { message ->
                OnColour {
                    Text(
                        stringResource(message),
                        style = MaterialTheme.typography.bodyLarge,
                        color = ink,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (Guidance.flashNotice(controller.flashSoon, controller.flashed)) {
                OnColour {
                    Text(
                        stringResource(R.string.verify_flash_soon),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            OnColour {
                // Remembered per controller so the click lambda stays the same across
                // recompositions.
                TextButton(onClick = remember(controller) { { controller.cancel() } }) {
                    Text(stringResource(R.string.verify_cancel))
                }
            }
        }
    }
}
