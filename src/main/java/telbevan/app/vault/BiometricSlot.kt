package telbevan.app.vault

/**
 * What a vault enrolled in biometric unlock keeps on disk.
 *
 * [sealedKey] is secret material, so this type compares it by content and keeps it out of
 * [toString].
 */
class BiometricSlot(
    val wrapped: WrappedSecret,
    /** The sealed vault secret. */
    val sealedKey: ByteArray,
) {
    /**
     * Relies on WrappedSecret's own equals. The key bytes are compared by content, not by
     * reference.
     */
    override fun equals(other: Any?): Boolean =
        other is BiometricSlot && wrapped == other.wrapped && sealedKey.contentEquals(other.sealedKey)

    override fun hashCode(): Int = 31 * wrapped.hashCode() + sealedKey.contentHashCode()

    /**
     * Only the length is shown.
     */
    override fun toString(): String = "BiometricSlot(${sealedKey.size} bytes)"
}
