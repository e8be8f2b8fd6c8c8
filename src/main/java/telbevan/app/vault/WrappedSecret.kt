package telbevan.app.vault

/**
 * A secret encrypted under a Keystore key: the [iv] the Keystore picked and the [ciphertext] with
 * its tag. Compared by content, since both halves are byte arrays.
 */
class WrappedSecret(val iv: ByteArray, val ciphertext: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is WrappedSecret && iv.contentEquals(other.iv) && ciphertext.contentEquals(other.ciphertext)

    override fun hashCode(): Int = 31 * iv.contentHashCode() + ciphertext.contentHashCode()

    /** Only the lengths are shown. */
    override fun toString(): String = "WrappedSecret(${iv.size} + ${ciphertext.size} bytes)"
}
