package com.daltavo.devicemanagement.api.command.getosversion

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason

/**
 * Failures that GetOsVersionCommand returns in place of an OsVersion.
 */
sealed class GetOsVersionCommandFailureReason : DeviceOperationFailureReason() {
    /**
     * The device answered with a bare status word or an internal error code.
     */
    data object InternalError : GetOsVersionCommandFailureReason()
}
