/*
 * Wraps one Apdu to be sent in a single call, and refuses data of 255 bytes or more when it is
 * constructed.
 */
package com.daltavo.devicemanagement.api.apdu

/**
 * Returns a single APDU payload, sent without chunking.
 */
class UniqueApduPayload(val apdu: Apdu) : ApduPayload {
    init {
        // Null data skips the check; check throws IllegalStateException, so exactly 255 bytes also
        // fails.
        apdu.data?.let { data ->
            check(data.size < 0xff) { "Please the ChunkApduDataRequest instead" }
        }
    }

    override fun rawApdu(): ByteArray {
        return toRawApdu(apdu)
    }

    override fun containsOtherData(): Boolean {
        // Always false, because the single raw APDU is the whole payload.
        return false
    }
}
