/*
 * States for this action: check which app is running, then close it if it is not the dashboard.
 */
package com.daltavo.devicemanagement.api.deviceaction.gotodashboard

import com.daltavo.devicemanagement.api.deviceaction.DeviceActionState

sealed class GoToDashboardState : DeviceActionState<Unit>() {
    data object DashboardCheck : GoToDashboardState()
    data object CloseCurrentApplication : GoToDashboardState()
}
