package com.daltavo.devicemanagement.api

/**
 * Outcome of an operation on a device: a value, or the reason it failed.
 */
sealed class DeviceOperationResult<out T> {
    data class Success<out T>(val value: T) : DeviceOperationResult<T>()

    data class Failure(val reason: DeviceOperationFailureReason) : DeviceOperationResult<Nothing>()
}
