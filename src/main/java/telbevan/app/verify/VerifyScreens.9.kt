package telbevan.app.verify

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import telbevan.app.R

/** Diameter of one progress dot. */
private val PROGRESS_DOT = 12.dp
private val GESTURE_SIGN_SIZE = 128.dp
private val FRAMED = Color(0xFF43A047)

/** The gesture to make: a large sign, its label and the window countdown. */
@Composable
private fun GesturePrompt(prompt: ServerMessage.Prompt, serial: Int, accepted: Boolean) {
    // The window countdown, restarted for each serial and animated linearly
    // to empty over the prompt's window.
    val left = remember(serial) { Animatable(1f) }
    // Keyed on serial, so a new prompt cancels the running countdown and animates its fresh
    // Animatable from full.
    LaunchedEffect(serial) {
        left.animateTo(0f, tween(prompt.windowMs, easing = LinearEasing))
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        /* The gesture sign in white, overlaid with a green tick once the
         * movement is accepted. */
        Canvas(Modifier.size(GESTURE_SIGN_SIZE)) {
            drawGestureSign(this, prompt.gesture, Color.White)
            // Drawn after the sign so the tick sits on top.
            if (accepted) drawAcceptedTick(this, FRAMED, Color.White)
        }
        Text(
            text = stringResource(
                if (accepted) R.string.verify_gesture_accepted
                else gestureText(prompt.gesture)),
            color = if (accepted) FRAMED else Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge)
        // Window countdown; turns green once the movement is accepted.
        if (accepted) {
            // Progress is passed as a lambda, so the value is read at draw time rather than on
            // every recomposition.
            LinearProgressIndicator(
                { left.value }, Modifier.fillMaxWidth(0.7f), color = FRAMED)
        } else {
            LinearProgressIndicator(
                { left.value }, Modifier.fillMaxWidth(0.7f))
        }
    }
}

/**
 * The colour/progress indicator: `asked` dots, the first `answered` filled
 * green. When `colours` is set, a label and an indeterminate progress bar
 * follow the dots. `asked == 0` draws no dots.
 */
@Composable
private fun CheckProgress(asked: Int, answered: Int, colours: Boolean) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(
            Modifier.size(
                width = (PROGRESS_DOT * 3 * maxOf(asked, 1)),
                height = PROGRESS_DOT)) {
            val r = size.height / 2f
            // Only asked dots are drawn, so an answered count above asked just fills every dot.
            for (i in 0 until asked) {
                // Centres are 3 diameters apart, leaving a two-diameter gap. With 12 dp dots, the
                // centres fall at 6, 42, 78 and 114 dp.
                val c = Offset(r + i * 3f * size.height, r)
                if (i < answered) {
                    drawCircle(color = FRAMED, radius = r, center = c)
                } else {
                    // Unanswered dots are white rings with a stroke of a third of the radius (2 dp
                    // here).
                    drawCircle(
                        color = Color.White, radius = r, center = c,
                        style = Stroke(r / 3f))
                }
            }
        }
        if (colours) {
            Text(
                text = stringResource(R.string.verify_progress_colours),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(Modifier.fillMaxWidth(0.7f))
        }
    }
}
