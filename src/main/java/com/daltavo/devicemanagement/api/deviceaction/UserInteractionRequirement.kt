package com.daltavo.devicemanagement.api.deviceaction

/**
 * Describe the interactions that are required from the user side in order to continue the
 * operation.
 */
sealed class UserInteractionRequirement {
  /**
   * The user has to unlock the device.
   */
  data object UnlockDevice : UserInteractionRequirement()
}
