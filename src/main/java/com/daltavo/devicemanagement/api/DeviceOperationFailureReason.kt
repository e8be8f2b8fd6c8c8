package com.daltavo.devicemanagement.api

/**
 * Why an operation on a device failed. Open to the reasons that each command adds in its own
 * package.
 */
abstract class DeviceOperationFailureReason {
    /**
     * The device answered that it is locked; it needs the user's PIN first.
     */
    data object DeviceLocked : DeviceOperationFailureReason()

    /**
     * The device gave no usable answer in time.
     */
    data object NoResponse : DeviceOperationFailureReason()

    /**
     * No session is open for the requested device.
     */
    data object DeviceNotFound : DeviceOperationFailureReason()

    data class Unknown(val msg: String?) : DeviceOperationFailureReason()
}
