package com.daltavo.devicemanagement.api.deviceaction

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason

/**
 * What a [DeviceAction] reports: a step on the way, its value, or its failure.
 */
sealed class DeviceActionResult<out R> {
    data class Success<out R>(val value: R) : DeviceActionResult<R>()

    data class Failure(val failure: DeviceOperationFailureReason) : DeviceActionResult<Nothing>()

    /**
     * A step on the way; [interaction] names what the user has to do on the device now, such as
     * [UserInteractionRequirement.UnlockDevice], or is null.
     */
    data class IntermediateValue<out R>(
        val state: DeviceActionState<R>,
        val interaction: Any? = null,
    ) : DeviceActionResult<R>()
}
