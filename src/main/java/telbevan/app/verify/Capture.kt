package telbevan.app.verify

/** Where a check's capture is: not capturing, the face step (a wave), or the high five. */
enum class Phase { IDLE, WAVE, HIGH_FIVE }

/** Leaving the intro in one of these phases needs the warmed camera no more. */
val warmCameraReleasePhases: Collection<Phase> = setOf(Phase.IDLE)

/** A sign the check service asks for. */
enum class Gesture { OPEN_PALM, FINGERS_1, FINGERS_2, FINGERS_3, TOUCH_NOSE, FIST, THUMBS_UP }

/** Live guidance while capturing. */
enum class Hint {
    OK, TOO_DARK, TOO_BRIGHT, CENTRE_FACE, MOVE_CLOSER, MOVE_FURTHER, HOLD_STEADY, FACE_IN_VIEW,
    HOLD_HAND_STILL,
}

/** Why a capture was not good enough, as the check service reports it. */
enum class QualityHint {
    DARK, BRIGHT, LIGHT, FAR, NEAR, FACE_OUT, FACE_UNCLEAR, BACKGROUND, FEW_FRAMES, TOGETHER,
    PALM_OUT, LATE, TIMEOUT, INTERRUPTED, QUALITY,
}

/** One camera frame: its luminance plane, row by row, and when it was taken (nanoseconds). */
class Frame(val luma: ByteArray, val width: Int, val height: Int, val rotation: Int, val timeNs: Long)

/** The screen's whiteout colour while the check flashes it, as 0xRRGGBB. */
class Whiteout(private val rgb: Int) {
    fun argb(): Int = OPAQUE or rgb

    private companion object {
        const val OPAQUE = 0xFF shl 24
    }
}

/** What the check service says while a capture runs. */
sealed interface ServerMessage {
    /** Make [gesture] within [windowMs]. */
    data class Prompt(val gesture: Gesture, val windowMs: Int) : ServerMessage

    /** The prompted gesture was seen. */
    data object Accepted : ServerMessage

    /** How the picture looks: the [hint], and whether a face and a hand are seen. */
    data class Seen(val hint: Hint, val face: Boolean, val hand: Boolean?) : ServerMessage

    /** Turn to [phase]. */
    data class Step(val phase: Phase) : ServerMessage

    /** The screen flashes [rgb] in [inMs]; a heads-up comes first when [inMs] is above zero. */
    data class Flash(val rgb: Int, val inMs: Int) : ServerMessage

    /** Enough was seen: the capture ends. */
    data object Done : ServerMessage
}

/** Whether a time step is due. */
object FramePacing {
    fun due(now: Long, last: Long, interval: Long): Boolean = last == Long.MIN_VALUE || now - last >= interval
}

object Guidance {
    /** The flash heads-up shows until the flash has come. */
    fun flashNotice(soon: Boolean, flashed: Boolean): Boolean = soon && !flashed
}

/** A square metering region in normalised buffer coordinates. */
data class MeteringRegion(val x: Double, val y: Double, val size: Double)

/** A detected face, normalised to the upright frame: its eye distance and eye-line centre. */
class FaceBox(val eyeDistance: Double, val centreX: Double, val centreY: Double)

/** A camera buffer's size and the clockwise [rotation] (degrees) that makes it upright. */
class FrameGeometry(val bufferWidth: Double, val bufferHeight: Double, private val rotation: Int) {
    private val turned = rotation % 180 != 0
    val uprightWidth: Double get() = if (turned) bufferHeight else bufferWidth
    val uprightHeight: Double get() = if (turned) bufferWidth else bufferHeight

    /** An upright normalised point in the buffer's normalised coordinates. */
    fun toBuffer(x: Double, y: Double): Pair<Double, Double> = when (rotation) {
        90 -> y to 1 - x
        180 -> 1 - x to 1 - y
        270 -> 1 - y to x
        else -> x to y
    }
}
