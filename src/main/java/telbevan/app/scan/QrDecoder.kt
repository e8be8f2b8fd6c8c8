package telbevan.app.scan

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Finds a QR code in one frame of camera luminance and reads its content as text.
 *
 * [decode] runs ZXing's reader over the luminance plane. A frame in which no code is found is the
 * common case, and returns `null` rather than throwing, so the scanner keeps reading.
 *
 * Only QR_CODE is a candidate format, and TRY_HARDER is set.
 */
object QrDecoder {

    /**
     * Built once and shared by every call. CHARACTER_SET tells the reader to decode the code's
     * byte content as UTF-8 text.
     */
    private val HINTS: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /**
     * The code's content, or `null` when this frame contains none.
     *
     * @param luma the luminance plane, row-major, one byte per pixel
     * @param width the frame width in pixels
     * @param height the frame height in pixels
     * @param rowStride bytes per row of [luma]; must be at least [width]
     */
    fun decode(luma: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
        require(width > 0 && height > 0 && rowStride >= width) { "not a frame" }
        // The last row is counted in full, stride included. Example: 640x480 with a stride of 704
        // needs 704 * 480 = 337,920 bytes.
        require(luma.size >= rowStride * height) { "the plane is shorter than the frame" }

        // dataWidth is the stride and the crop is width. With a stride of 704 and a width of 640,
        // the last 64 bytes of each row are never read.
        val source = PlanarYUVLuminanceSource(
            luma,
            /* dataWidth = */ rowStride,
            /* dataHeight = */ height,
            /* left = */ 0,
            /* top = */ 0,
            /* width = */ width,
            /* height = */ height,
            /* reverseHorizontal = */ false,
        )

        // These three are the failures the reader declares. Each means only that this frame gave
        // no text.
        return try {
            // A new reader on each call, so no reader state is shared between calls.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), HINTS).text
        } catch (_: NotFoundException) {
            // No code in this frame. ZXing throws rather than returning; this is not an error.
            null
        } catch (_: ChecksumException) {
            // A code was located and its content is damaged.
            null
        } catch (_: FormatException) {
            // A code was located and its structure is invalid. Keep reading.
            null
        }
    }
}
