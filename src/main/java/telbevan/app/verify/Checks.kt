package telbevan.app.verify

import androidx.annotation.StringRes
import telbevan.app.R
import java.util.Base64

/** What a check is for. */
enum class Purpose { VERIFY, RECOVER, CANCEL_ROTATION, ENROLL }

/** The backend refused to enrol a person who passed: that face already holds a card. */
class CheckRefused(message: String) : Exception(message)

/** A transaction from the backend is not the one this step asked for. */
class NotTheTransaction(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The backend's base64 transaction. */
fun decode(encoded: String): ByteArray = Base64.getDecoder().decode(encoded)

/** The words a failed check's advice is shown in: a title and a line, each a string resource. */
class FailureCopy(val title: Line, val line: Line) {
    /** A string resource whose format arguments are string resources too. */
    class Line(@StringRes val res: Int, val args: List<Int> = emptyList())

    companion object {
        /** The copy for [advice]; no advice gets the general copy. */
        fun of(advice: ResultHint?): FailureCopy = when (advice) {
            null -> copy(R.string.verify_failed_general_title, R.string.verify_failed_general)
            is ResultHint.Quality -> when (advice.kind) {
                QualityHint.DARK -> copy(R.string.verify_failed_dark_title, R.string.verify_failed_dark)
                QualityHint.BRIGHT -> copy(R.string.verify_failed_bright_title, R.string.verify_failed_bright)
                QualityHint.LIGHT -> copy(R.string.verify_failed_light_title, R.string.verify_failed_light)
                QualityHint.FAR -> copy(R.string.verify_failed_far_title, R.string.verify_failed_far)
                QualityHint.NEAR -> copy(R.string.verify_failed_near_title, R.string.verify_failed_near)
                QualityHint.FACE_OUT -> copy(R.string.verify_failed_face_out_title, R.string.verify_failed_face_out)
                QualityHint.FACE_UNCLEAR ->
                    copy(R.string.verify_failed_face_unclear_title, R.string.verify_failed_face_unclear)
                QualityHint.BACKGROUND ->
                    copy(R.string.verify_failed_background_title, R.string.verify_failed_background)
                QualityHint.FEW_FRAMES ->
                    copy(R.string.verify_failed_few_frames_title, R.string.verify_failed_few_frames)
                QualityHint.TOGETHER -> copy(R.string.verify_failed_together_title, R.string.verify_failed_together)
                QualityHint.PALM_OUT -> copy(R.string.verify_failed_palm_out_title, R.string.verify_failed_palm_out)
                QualityHint.LATE -> copy(R.string.verify_failed_late_title, R.string.verify_failed_late)
                QualityHint.TIMEOUT -> copy(R.string.verify_failed_timeout_title, R.string.verify_failed_late)
                QualityHint.INTERRUPTED ->
                    copy(R.string.verify_failed_interrupted_title, R.string.verify_failed_keep_open)
                QualityHint.QUALITY -> copy(R.string.verify_failed_quality_title, R.string.verify_failed_quality)
            }
            is ResultHint.Gesture -> when (val seen = advice.seen) {
                null -> copy(R.string.verify_failed_unclear_any_title, R.string.verify_failed_unclear_any)
                ResultHint.Seen.NoHand -> copy(R.string.verify_failed_no_hand_title, R.string.verify_failed_no_hand)
                // The sign seen, then the sign asked for.
                is ResultHint.Seen.Sign -> FailureCopy(
                    Line(R.string.verify_failed_unclear_title),
                    Line(R.string.verify_failed_saw_instead, listOf(signName(seen.gesture), signName(advice.asked))),
                )
            }
        }

        private fun copy(title: Int, line: Int) = FailureCopy(Line(title), Line(line))

        @StringRes
        private fun signName(gesture: Gesture): Int = when (gesture) {
            Gesture.OPEN_PALM -> R.string.verify_sign_open_palm
            Gesture.FINGERS_1 -> R.string.verify_sign_fingers_1
            Gesture.FINGERS_2 -> R.string.verify_sign_fingers_2
            Gesture.FINGERS_3 -> R.string.verify_sign_fingers_3
            Gesture.TOUCH_NOSE -> R.string.verify_sign_touch_nose
            Gesture.FIST -> R.string.verify_sign_fist
            Gesture.THUMBS_UP -> R.string.verify_sign_thumbs_up
        }
    }
}
