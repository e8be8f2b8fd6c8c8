package telbevan.app.verify

/**
 * A hint about a capture, for the screen to render.
 */
sealed interface ResultHint {

    /** A capture quality hint. */
    data class Quality(val kind: QualityHint) : ResultHint

    /**
     * The gesture asked for and, once one is recognised, the one seen.
     */
    data class Gesture(
        val asked: telbevan.app.verify.Gesture,
        /** null when nothing was recognised. */
        val seen: Seen?,
    ) : ResultHint

    /**
     * Separates seeing no hand from seeing a sign; a null seen in Gesture means nothing was
     * recognised.
     */
    sealed interface Seen {
        /** No hand was seen. */
        data object NoHand : Seen

        /** A recognised sign. */
        data class Sign(val gesture: telbevan.app.verify.Gesture) : Seen
    }
}
