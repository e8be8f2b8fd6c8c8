package com.daltavo.devicemanagement.api.apdu

/**
 * Chunk size, and also the largest length one length byte can carry; 255 becomes the byte 0xFF.
 */
private const val MAX_DATA_SIZE = 255

/**
 * Chunk an [ApduPayload] into multiple APDU calls, to 255 bytes each.
 */
class ChunkApduDataPayload(val apduFunction: (Boolean, Boolean) -> Apdu) : ApduPayload {

    /**
     * Offset in the full data where the next chunk starts; it moves by 255 on every call.
     */
    private var index = 0
    private var isLastChunk = false
    private var isFirstChunk = true

    override fun rawApdu(): ByteArray {
        var apdu = apduFunction(isFirstChunk, false)

        // if the remaining data fits in 255 bytes then it is the last one
        val data = apdu.data ?: throw IllegalStateException("Data cannot be null while chunking")
        val payloadEnd = index + MAX_DATA_SIZE
        // For example, 600 bytes give 0..254, 255..509, then 510..599 (90 bytes). Exactly 255
        // bytes is a single last chunk.
        val lastChunk = payloadEnd >= data.size
        if (lastChunk) {
            // The slice below reads this rebuilt data, so it must have the same length as the
            // first build.
            apdu = apduFunction(isFirstChunk, true)
        }

        val byteArray = apdu.data ?: throw IllegalStateException("Data cannot be null while chunking")
        isLastChunk = lastChunk
        return if (lastChunk) {
            // adding the length byte
            val slicedByte = byteArray.slice(index until byteArray.size)
            extractRawHeader(apdu) + slicedByte.size.toByte() + slicedByte
        } else {
            val slicedByte = byteArray.slice(index until (index + MAX_DATA_SIZE))
            // adding the length byte
            extractRawHeader(apdu) + slicedByte.size.toByte() + slicedByte
        }.also {
            index += MAX_DATA_SIZE
            // only the first call is flagged as the first chunk
            isFirstChunk = false
        }
    }

    /**
     * True before the first call and until the last chunk has been produced.
     */
    override fun containsOtherData(): Boolean {
        return !isLastChunk
    }
}
