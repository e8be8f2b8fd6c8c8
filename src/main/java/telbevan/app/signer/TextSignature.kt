package telbevan.app.signer

/**
 * A signature over a human-readable message, together with the format it was made in.
 */
class TextSignature(val signature: ByteArray, val format: Format) {
    /**
     * How the message was signed; [wire] is its name on the wire, if it has one.
     */
    enum class Format(val wire: String?) {
        /**
         * null because a bare signature has no name to send on the wire.
         */
        BARE(null),

        OFFCHAIN("offchain"),
    }
}
