package telbevan.app.doors

import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * [bytes] copied into a direct buffer and flipped for reading, as the FFI takes them.
 */
internal fun directBuffer(bytes: ByteArray): ByteBuffer =
    ByteBuffer.allocateDirect(bytes.size).apply {
        // put leaves the position at the end; flip moves it back to zero and sets the limit to the
        // size.
        put(bytes)
        (this as Buffer).flip()
    }
