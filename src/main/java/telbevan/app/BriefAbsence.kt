package telbevan.app

/**
 * The grace periods for a brief absence that came from inside the app rather than from the
 * person: a system file picker covering it, or credentials being entered.
 */
class BriefAbsence(
    private val now: () -> Long,
) {
    /** The hold the app is riding out, if any. */
    var held: Reason? = null
        private set

    private var heldUntil: Long? = null
    private var lingerUntil: Long? = null
    private var pickerOpen = false
    private val focused = mutableSetOf<Any>()

    fun pickerOpened() {
        pickerOpen = true
    }

    fun pickerClosed() {
        pickerOpen = false
    }

    /** Tracks credential fields; one losing focus still counts for [LINGER_MS]. */
    fun credentialFocus(source: Any, hasFocus: Boolean) {
        if (hasFocus) {
            focused.add(source)
            return
        }
        if (focused.remove(source)) {
            lingerUntil = now() + LINGER_MS
        }
    }

    /** Whether a credential field is focused, or was within [LINGER_MS]. */
    fun enteringCredentials(): Boolean =
        focused.isNotEmpty() ||
            lingerUntil?.let { now() <= it } == true

    /**
     * The activity stopped. Returns how long the absence is held, or null when it gets no grace.
     */
    fun onStopped(secretOnScreen: Boolean): Long? {
        if (secretOnScreen) return null
        val reason =
            when {
                pickerOpen -> Reason.FILES
                enteringCredentials() -> Reason.CREDENTIALS
                else -> return null
            }
        held = reason
        heldUntil = now() + reason.limitMs
        return reason.limitMs
    }

    /**
     * The activity is back. Ends any hold and returns true when it had already run out.
     */
    fun onStarted(): Boolean {
        val until = heldUntil ?: return false
        heldUntil = null
        held = null
        return if (now() < until) {
            false
        } else {
            forget()
            true
        }
    }

    /**
     * Whether a hold has run out; one that has is ended here.
     */
    fun lapsed(): Boolean {
        val until = heldUntil ?: return false
        if (now() < until) return false
        heldUntil = null
        held = null
        forget()
        return true
    }

    fun forget() {
        pickerOpen = false
        focused.clear()
        lingerUntil = null
    }

    enum class Reason(
        val limitMs: Long,
    ) {
        /** A system document picker has taken the screen. */
        FILES(300_000L),

        /** A credential is being entered. */
        CREDENTIALS(120_000L),
    }

    companion object {
        /** How long after a credential field loses focus it still counts as being entered. */
        const val LINGER_MS = 10_000L
    }
}
