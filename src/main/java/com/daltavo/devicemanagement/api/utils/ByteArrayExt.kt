package com.daltavo.devicemanagement.api.utils

import com.ditchoom.buffer.ByteOrder

/**
 * The bytes as an unsigned big-endian number.
 */
fun ByteArray.toInt(): Int = fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }

fun ByteArray.toUInt(byteOrder: ByteOrder): UInt =
    (if (byteOrder == ByteOrder.BIG_ENDIAN) this else reversedArray()).toInt().toUInt()

/**
 * Lowercase hex, two digits a byte.
 */
fun ByteArray.toHexadecimalString(): String = joinToString("") { "%02x".format(it) }

/**
 * Throws IllegalArgumentException for an odd length or a character that is not hex.
 */
fun String.fromHexStringToBytesOrThrow(): ByteArray {
    require(length % 2 == 0) { "Odd hex length: $length" }
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toIntOrNull(16)?.toByte()
            ?: throw IllegalArgumentException("Not hex: $this")
    }
}
