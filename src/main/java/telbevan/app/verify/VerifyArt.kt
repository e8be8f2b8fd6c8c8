package telbevan.app.verify

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Plain placeholder art for the check: one simple shape each, drawn in the colours the caller gives.

/** A filled disc in [fill] with a tick in [mark], across the whole canvas. */
fun drawSuccessTick(scope: DrawScope, fill: Color, mark: Color) = with(scope) {
    drawCircle(fill)
    tick(mark, Offset.Zero, size.minDimension)
}

/** A small ticked disc in the canvas's lower right corner, over a gesture sign. */
fun drawAcceptedTick(scope: DrawScope, fill: Color, mark: Color) = with(scope) {
    val side = size.minDimension * 0.4f
    val at = Offset(size.width - side, size.height - side)
    drawCircle(fill, side / 2, at + Offset(side / 2, side / 2))
    tick(mark, at, side)
}

/** A palm with as many raised bars as the [gesture] shows fingers. */
fun drawGestureSign(scope: DrawScope, gesture: Gesture, colour: Color) = with(scope) {
    val w = size.width
    val h = size.height
    drawRoundRect(colour, Offset(w * 0.2f, h * 0.5f), Size(w * 0.6f, h * 0.45f), CornerRadius(w * 0.1f))
    val fingers = when (gesture) {
        Gesture.OPEN_PALM -> 5
        Gesture.FINGERS_3 -> 3
        Gesture.FINGERS_2 -> 2
        Gesture.FINGERS_1, Gesture.TOUCH_NOSE, Gesture.THUMBS_UP -> 1
        Gesture.FIST -> 0
    }
    for (i in 0 until fingers) {
        drawRoundRect(colour, Offset(w * (0.22f + i * 0.12f), h * 0.1f), Size(w * 0.08f, h * 0.42f), CornerRadius(w * 0.04f))
    }
}

/** The high-five framing: the face's oval on the left, the raised hand's outline on the right. */
fun DrawScope.drawHighFiveGuide(face: Color, hand: Color, strokeWidth: Float) {
    val stroke = Stroke(strokeWidth)
    drawOval(face, Offset(size.width * 0.08f, size.height * 0.25f), Size(size.width * 0.45f, size.height * 0.5f), style = stroke)
    drawRoundRect(
        hand, Offset(size.width * 0.6f, size.height * 0.2f), Size(size.width * 0.32f, size.height * 0.4f),
        CornerRadius(size.width * 0.08f), style = stroke,
    )
}

/** The face's framing oval, centred. */
fun DrawScope.drawFaceOval(colour: Color, strokeWidth: Float) {
    drawOval(colour, Offset(size.width * 0.15f, size.height * 0.12f), Size(size.width * 0.7f, size.height * 0.76f), style = Stroke(strokeWidth))
}

private fun DrawScope.tick(mark: Color, at: Offset, side: Float) {
    val path = Path().apply {
        moveTo(at.x + side * 0.28f, at.y + side * 0.52f)
        lineTo(at.x + side * 0.44f, at.y + side * 0.68f)
        lineTo(at.x + side * 0.74f, at.y + side * 0.36f)
    }
    drawPath(path, mark, style = Stroke(side * 0.08f))
}

/** The icons the check's buttons carry. */
object IconoirIcons {
    /** A pulse line. */
    val Pulse: ImageVector by lazy {
        ImageVector.Builder("Pulse", 24.dp, 24.dp, 24f, 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 2f) {
                moveTo(2f, 12f)
                lineTo(7f, 12f)
                lineTo(10f, 4f)
                lineTo(14f, 20f)
                lineTo(17f, 12f)
                lineTo(22f, 12f)
            }
        }.build()
    }
}
