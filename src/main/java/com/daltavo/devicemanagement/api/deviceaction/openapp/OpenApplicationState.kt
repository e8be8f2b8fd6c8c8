/*
 * Steps that opening an application goes through, each a DeviceActionState<Unit>, so that an Error
 * can name one of them as its lastState.
 */
package com.daltavo.devicemanagement.api.deviceaction.openapp

import com.daltavo.devicemanagement.api.deviceaction.DeviceActionState

/**
 * Steps of OpenApplicationDeviceAction, in the order they can run.
 */
sealed class OpenApplicationState : DeviceActionState<Unit>() {
    data object OnboardingCheck : OpenApplicationState()
    data object AppOpenCheck : OpenApplicationState()
    data object CloseCurrentApplication : OpenApplicationState()
    data object OpenApplication : OpenApplicationState()
}
