package com.daltavo.devicemanagement.api.deviceaction.openapp

/**
 * What the user does on the device while an application opens.
 */
sealed class OpenApplicationUserInteractionDeviceAction {
    /**
     * The device shows the opening and waits for the user to confirm it.
     */
    data object ConfirmOpenApp : OpenApplicationUserInteractionDeviceAction()
}
