package telbevan.app.verify

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.max

private val FRAMED = Color(0xFF43A047)

/** Shows [content] centred on a dark, rounded, padded backdrop. */
@Composable
private fun OnColour(content: @Composable () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = .75f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

/**
 * Draws the high-five guide when [highFive] is set, otherwise a face oval.
 * In high-five mode the face turns [FRAMED] once [faceInView] and [seenFace] hold,
 * and the hands once [seenHand] holds.
 */
@Composable
private fun FramingGuide(
    highFive: Boolean,
    framed: Boolean,
    faceInView: Boolean,
    seenFace: Boolean?,
    seenHand: Boolean?
) {
    val colour = when {
        // In high-five mode framed is ignored; a null seenFace counts as not seen, so the face
        // stays white.
        highFive -> if (faceInView && seenFace == true) FRAMED else Color.White
        framed -> FRAMED
        else -> Color.LightGray
    }
    val faceColor = colour
    // A null seenHand counts as not seen. Only the high-five guide uses this colour.
    val handColor = if (seenHand == true) FRAMED else Color.White

    Canvas(Modifier.fillMaxSize()) {
        val dp = 2.dp.toPx()
        // Stroke is 1.2% of the shorter side but never thinner than 2dp; a 1000px-wide canvas
        // gives 12px.
        val sw = max(size.minDimension * 0.012f, dp)
        if (highFive) {
            drawHighFiveGuide(faceColor, handColor, sw)
        } else {
            drawFaceOval(colour, strokeWidth = sw)
        }
    }
}
