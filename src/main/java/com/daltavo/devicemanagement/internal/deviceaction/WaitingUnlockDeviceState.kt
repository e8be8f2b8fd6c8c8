/*
 * Sealed state family for device actions that produce Unit; CheckDeviceStatus is its only case.
 */
package com.daltavo.devicemanagement.internal.deviceaction

import com.daltavo.devicemanagement.api.deviceaction.DeviceActionState

sealed class WaitingUnlockDeviceState : DeviceActionState<Unit>() {
    data object CheckDeviceStatus : WaitingUnlockDeviceState()
}
