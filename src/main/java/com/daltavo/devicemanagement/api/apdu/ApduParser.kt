package com.daltavo.devicemanagement.api.apdu

/**
 * Reads a device response front to back; each extract moves past what it read and throws
 * IndexOutOfBoundsException past the end.
 */
class ApduParser(private val response: ByteArray) {
    private var offset = 0

    fun extractBytesValue(length: Int): ByteArray {
        if (length < 0 || offset + length > response.size) {
            throw IndexOutOfBoundsException("Cannot read $length bytes at $offset of ${response.size}")
        }
        return response.copyOfRange(offset, offset + length).also { offset += length }
    }

    fun extract1BytesValue(): ByteArray = extractBytesValue(1)

    fun extract4BytesValue(): ByteArray = extractBytesValue(4)

    fun extractValueString(valueLength: Int): String = extractBytesValue(valueLength).decodeToString()
}
