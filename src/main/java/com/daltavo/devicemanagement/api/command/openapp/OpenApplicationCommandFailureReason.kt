/*
 * Failures that only opening an application produces, usable wherever a
 * DeviceOperationFailureReason is expected, such as in DeviceOperationResult.Failure.
 */
package com.daltavo.devicemanagement.api.command.openapp

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason

/**
 * Failures that OpenApplicationCommand returns.
 */
sealed class OpenApplicationCommandFailureReason : DeviceOperationFailureReason() {
    data object RefusedByUser : OpenApplicationCommandFailureReason()

    data object AppNotInstalled : OpenApplicationCommandFailureReason()
}
