package com.daltavo.devicemanagement.internal.apdu.service

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.utils.toHexadecimalString

private const val TAG = "ApduGlobalErrorHandler"

/**
 * Status word a device sends to any APDU while it is locked.
 */
private const val SW_LOCKED_DEVICE = "5515"

/**
 * Turns the status words that mean the same for every command into failures; any other answer
 * passes on whole, status word included, for its command to read.
 */
class ApduGlobalErrorHandler(private val loggerService: LoggerService) {
    fun handleApdu(response: ByteArray): DeviceOperationResult<ByteArray> {
        val status = response.takeLast(2).toByteArray().toHexadecimalString()
        return if (status == SW_LOCKED_DEVICE) {
            loggerService.info(TAG, "Device locked")
            DeviceOperationResult.Failure(DeviceOperationFailureReason.DeviceLocked)
        } else {
            DeviceOperationResult.Success(response)
        }
    }
}
