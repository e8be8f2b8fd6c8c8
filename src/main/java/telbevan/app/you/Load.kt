package telbevan.app.you

/** Where one piece of the signed-in person's data stands, as the native screens show it. */
sealed interface Load<out T> {
    /** Nothing asked yet. */
    data object Idle : Load<Nothing>

    data object Loading : Load<Nothing>

    /** The API wants a current Verified pass for this. */
    data object NeedsPass : Load<Nothing>

    /** A hardware key holds no session, and minting one waits for the person at the device. */
    data object NeedsDevice : Load<Nothing>

    data class Failed(val reason: String) : Load<Nothing>

    data class Ready<T>(val value: T) : Load<T>
}
