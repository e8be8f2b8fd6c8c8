package telbevan.app.vault

/** Why this device could not produce a key. */
sealed class DeviceKeyException(message: String, cause: Throwable?) : Exception(message, cause) {
    /** The device key could not be used. */
    class Unavailable(message: String, cause: Throwable? = null) : DeviceKeyException(message, cause)

    /**
     * A new biometric enrolment invalidated the biometric key.
     */
    class BiometricKeyInvalidated(cause: Throwable?) :
        DeviceKeyException("the biometric key was invalidated by a new enrolment", cause)
}
