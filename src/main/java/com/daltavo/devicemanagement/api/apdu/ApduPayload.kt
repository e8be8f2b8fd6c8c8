package com.daltavo.devicemanagement.api.apdu

/**
 * The bytes of one command, sent as one APDU or as a run of chunks.
 */
interface ApduPayload {
    /**
     * The next APDU to send.
     */
    fun rawApdu(): ByteArray

    /**
     * True while another APDU of this payload remains to be sent.
     */
    fun containsOtherData(): Boolean
}
