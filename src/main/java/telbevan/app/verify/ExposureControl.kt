package telbevan.app.verify

/**
 * The camera metering policy: decides which AE and AF regions to request for
 * each preview detection, when to lock and release AE/AWB, and when exposure
 * counts as settled.
 */
class ExposureControl {
    /** Metering regions for one repeating-request revision. */
    data class Request(
        /** AE metering region, or null. */
        val exposure: MeteringRegion?,
        /** AF metering region, or null. */
        val focus: MeteringRegion?,
    )

    /** AE and AWB lock states to apply. */
    data class Locks(
        val autoExposure: Boolean,
        val whiteBalance: Boolean,
    )

    /** Lock changes and metering request produced by one phase change. */
    data class PhaseChange(
        val locks: Locks?,
        val request: Request?,
    )

    private var aeLocked = false
    private var awbLocked = false
    private var phase: Phase? = null
    private var exposureRegions = true
    private var focusRegions = true

    fun reset(
        exposureRegions: Boolean,
        focusRegions: Boolean,
    ) {
        this.exposureRegions = exposureRegions
        this.focusRegions = focusRegions
        phase = null
        aeLocked = false // the next camera open is a fresh device state
        awbLocked = false
        // Long.MIN_VALUE marks "not yet requested" for these timestamps.
        requestedAt = Long.MIN_VALUE
        focusRegion = null
        exposureAt = Long.MIN_VALUE
        misses = 0
        firstFrameAt = Long.MIN_VALUE
        converged = false
    }

    /**
     * Process one preview detection. Returns the metering regions to attach to
     * a repeating-request revision, or null (keep the current repeat).
     */
    fun observe(
        face: FaceBox?,
        frame: FrameGeometry,
        t: Long,
    ): Request? {
        // Once the flash has locked AE, no new metering regions are requested until HIGH_FIVE
        // releases the lock.
        if (aeLocked || (!exposureRegions && !focusRegions)) return null
        // Without focus regions only the scene exposure region is requested, once.
        if (!focusRegions) {
            return if (requestedAt == Long.MIN_VALUE) request(null, t) else null
        }
        val region =
            if (face != null) {
                misses = 0
                faceRegion(face, frame)
            } else {
                misses++
                // Keep the last face region through brief detection gaps.
                if (focusRegion != null && misses < MISSES_BEFORE_CENTRE) return null
                noFace()
            }
        val focus = focusRegion
        // Small face jitter does not trigger a new repeating request; the first request always
        // goes through because focusRegion starts null.
        if (focus != null && !moved(focus, region)) return null
        // Moved regions are still limited to one revision per 0.5 s.
        if (focus != null && !FramePacing.due(t, requestedAt, REFRESH_INTERVAL_NS)) return null
        return request(region, t)
    }

    /** The flash fires: lock AE and AWB. */
    fun flash(): Locks? {
        if (aeLocked) return null
        aeLocked = true
        awbLocked = true
        return Locks(autoExposure = true, whiteBalance = true)
    }

    /** Applies a phase transition; only entering [Phase.HIGH_FIVE] produces changes. */
    fun phase(
        next: Phase,
        t: Long,
    ): PhaseChange? {
        if (next == phase) return null
        phase = next
        if (next != Phase.HIGH_FIVE) return null
        // Release the AE lock while keeping the AWB lock as it is.
        val locks =
            if (aeLocked) {
                aeLocked = false
                // AWB stays locked, so colour stays fixed while exposure adapts again.
                Locks(autoExposure = false, whiteBalance = awbLocked)
            } else {
                null
            }
        val request =
            if ((!exposureRegions && !focusRegions) || requestedAt != Long.MIN_VALUE) {
                null
            } else {
                request(if (focusRegions) noFace() else null, t)
            }
        return if (locks != null || request != null) {
            PhaseChange(locks, request)
        } else {
            null
        }
    }

    private fun noFace(): MeteringRegion = centre(if (phase == Phase.HIGH_FIVE) HIGH_FIVE_CENTRE_SIZE else CENTRE_SIZE)

    /** The capture result reports the current AE convergence state. */
    fun exposureState(
        converged: Boolean,
        t: Long,
    ) {
        if (!converged) return
        // A convergence report counts only once 200 ms have passed since the exposure region was
        // first requested; earlier reports are dropped, not remembered.
        if (exposureRegions && (exposureAt == Long.MIN_VALUE || !FramePacing.due(t, exposureAt, SETTLE_LAG_NS))) return
        this.converged = true
    }

    /**
     * True once exposure has converged (and [scene] holds), AE is locked, or
     * [MAX_SETTLE_NS] has passed since the first frame.
     */
    private var converged = false
    private var firstFrameAt = Long.MIN_VALUE

    fun settled(
        t: Long,
        scene: Boolean = true,
    ): Boolean {
        // The first call starts the 2 s fallback clock, so settled() turns true by then even if AE
        // never converges.
        if (firstFrameAt == Long.MIN_VALUE) firstFrameAt = t
        return (converged && scene) || aeLocked || t - firstFrameAt >= MAX_SETTLE_NS
    }

    private fun request(
        focus: MeteringRegion?,
        t: Long,
    ): Request {
        val exposure = if (exposureRegions) SCENE else null
        if (exposure != null && exposureAt == Long.MIN_VALUE) {
            exposureAt = t
            // Convergence seen before the first exposure request applied to other metering, so it
            // is discarded.
            converged = false
        }
        focusRegion = focus
        requestedAt = t
        return Request(exposure, focus)
    }

    private var focusRegion: MeteringRegion? = null
    private var misses = 0
    private var requestedAt = Long.MIN_VALUE

    private fun moved(
        a: MeteringRegion,
        b: MeteringRegion,
    ): Boolean =
        kotlin.math.abs(a.x - b.x) > MOVE_THRESHOLD ||
            kotlin.math.abs(a.y - b.y) > MOVE_THRESHOLD ||
            b.size > a.size * SIZE_RATIO ||
            a.size > b.size * SIZE_RATIO

    private var exposureAt = Long.MIN_VALUE

    companion object {
        const val MISSES_BEFORE_CENTRE = 2

        /** Whole-frame exposure region. */
        val SCENE = MeteringRegion(0.5, 0.5, 1.0)

        /** Centre region size while in [Phase.HIGH_FIVE]. */
        const val HIGH_FIVE_CENTRE_SIZE = 0.7

        const val MOVE_THRESHOLD = 0.05

        /** A size change beyond this ratio counts as movement. */
        const val SIZE_RATIO = 1.25

        /** Smallest face region size, so a far face still covers enough pixels. */
        const val MIN_SIZE = 0.08

        /** Largest face region size. */
        const val MAX_SIZE = 0.6

        const val CENTRE_SIZE = 0.5

        /** Face region side length, in eye distances. */
        const val FACE_SIDE = 2.0

        /** How far below the eye line the face centre sits, in eye distances. */
        const val FACE_DROP = 0.5

        const val REFRESH_INTERVAL_NS = 500_000_000L

        /** Delay after the exposure region is first requested before convergence counts. */
        const val SETTLE_LAG_NS = 200_000_000L

        /** Upper bound on settling, counted from the first frame. */
        const val MAX_SETTLE_NS = 2_000_000_000L

        /** A square region of [size] centred in the frame (normalised coordinates). */
        fun centre(size: Double) = MeteringRegion(0.5, 0.5, size)

        /**
         * A face box → a metering region: centred slightly below the eye line,
         * sized by the eye distance and clamped to [MIN_SIZE]..[MAX_SIZE].
         */
        fun faceRegion(
            face: FaceBox,
            frame: FrameGeometry,
        ): MeteringRegion {
            // Example: an eye distance of 0.1 with an upright width of 1080 gives eyePx 108; an
            // upright height of 1920 lowers cy by 0.5 × 108 / 1920 ≈ 0.028.
            val eyePx = face.eyeDistance * frame.uprightWidth
            val cx = face.centreX
            // The box's vertical centre is the eye line; the face centre
            // sits roughly half an eye-distance below it.
            val cy = face.centreY + FACE_DROP * eyePx / frame.uprightHeight
            val (bx, by) = frame.toBuffer(cx.coerceIn(0.0, 1.0), cy.coerceIn(0.0, 1.0))
            val side = FACE_SIDE * eyePx
            // Continuing: side 216 in a 1920×1080 buffer gives min(0.1125, 0.2) = 0.1125, which
            // falls within 0.08..0.6.
            val size = kotlin.math.min(side / frame.bufferWidth, side / frame.bufferHeight).coerceIn(MIN_SIZE, MAX_SIZE)
            return MeteringRegion(bx, by, size)
        }
    }
}
