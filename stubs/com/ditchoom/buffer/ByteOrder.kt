// Stand-in for com.ditchoom:buffer, which no registry serves: only the ByteOrder that the device
// SDK's parsers name. Compiled with the main sources.
package com.ditchoom.buffer

/**
 * Order of the bytes of a multi-byte number.
 */
enum class ByteOrder {
    BIG_ENDIAN,
    LITTLE_ENDIAN,
}
