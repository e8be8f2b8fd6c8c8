package telbevan.app.verify

import androidx.annotation.StringRes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import telbevan.app.R
import telbevan.app.brandName

@Composable
private fun WarmCamera(controller: VerifyController, capture: CameraCapture) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the dispose block runs first, then the
    // bind check repeats for the new owner.
    DisposableEffect(lifecycleOwner) {
        // Bind the camera to this screen's lifecycle unless it is already bound.
        if (!capture.isBound) {
            capture.bind(lifecycleOwner, null, controller)
        }
        onDispose {
            // Release the camera only in the phases that no longer need it.
            if (controller.phase in warmCameraReleasePhases) {
                // Phases outside warmCameraReleasePhases keep the camera bound after this screen
                // leaves, so the next screen's isBound check finds it bound and skips binding
                // again.
                capture.unbind()
            }
        }
    }
}

/**
 * A small tap-to-reveal privacy note for the verify intro.
 */
@Composable
private fun PicturesNote() {
    // Saveable, so the note stays open across configuration changes such as rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) {
        Text(stringResource(R.string.verify_intro_pictures_toggle))
    }
    if (expanded) {
        Text(
            text = stringResource(R.string.verify_intro_privacy, brandName()),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The prompt text for a gesture. */
@StringRes
private fun gestureText(gesture: Gesture): Int = when (gesture) {
    // With no else branch, a new Gesture constant won't compile until it is given a prompt here.
    Gesture.OPEN_PALM -> R.string.verify_gesture_open_palm
    Gesture.FINGERS_1 -> R.string.verify_gesture_fingers_1
    Gesture.FINGERS_2 -> R.string.verify_gesture_fingers_2
    Gesture.FINGERS_3 -> R.string.verify_gesture_fingers_3
    Gesture.TOUCH_NOSE -> R.string.verify_gesture_touch_nose
    Gesture.FIST -> R.string.verify_gesture_fist
    Gesture.THUMBS_UP -> R.string.verify_gesture_thumbs_up
}

/**
 * The localized capture-guidance line for a live-feedback [hint], or `null` when there is
 * nothing to say ([Hint.OK]).
 */
@StringRes
private fun hintText(hint: Hint): Int? = when (hint) {
    // Null means there is no guidance line, so callers must skip rendering rather than look up a
    // string.
    Hint.OK -> null
    Hint.TOO_DARK -> R.string.verify_hint_too_dark
    Hint.TOO_BRIGHT -> R.string.verify_hint_too_bright
    Hint.CENTRE_FACE -> R.string.verify_hint_centre_face
    Hint.MOVE_CLOSER -> R.string.verify_hint_move_closer
    Hint.MOVE_FURTHER -> R.string.verify_hint_move_further
    Hint.HOLD_STEADY -> R.string.verify_hint_hold_steady
    Hint.FACE_IN_VIEW -> R.string.verify_hint_face_in_view
    Hint.HOLD_HAND_STILL -> R.string.verify_hint_hold_hand_still
}

/**
 * Dialog suggesting the waiting handoff: it switches to it when the controller allows,
 * or dismisses the suggestion.
 */
@Composable
private fun WaitingHandoffNote(controller: VerifyController) {
    AlertDialog(
        onDismissRequest = { /* a decision is required from the suggestion; no implicit dismiss */ },
        confirmButton = {
            if (controller.maySwitchToWaitingHandoff) {
                // When switching isn't allowed, the confirm slot stays empty and dismissing is the
                // only way out of the dialog.
                TextButton(onClick = controller::switchToWaitingHandoff) {
                    Text(stringResource(R.string.verify_switch_to_waiting))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = controller::dismissWaitingHandoff) {
                Text(stringResource(R.string.verify_suggestion_dismiss))
            }
        },
        title = {
            Text(
                text = stringResource(R.string.verify_waiting_available_title),
                style = MaterialTheme.typography.headlineSmall,
            )
        },
        text = {
            Text(
                text = stringResource(R.string.verify_waiting_available_body, brandName()),
            )
        },
    )
}
