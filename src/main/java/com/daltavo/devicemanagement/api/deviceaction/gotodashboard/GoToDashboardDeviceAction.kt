/*
 * Brings a connected device to its dashboard as a FlowRedux state machine that starts in
 * DashboardCheck. Entering DashboardCheck asks which app is running: the dashboard app finishes
 * with Result(Unit), and any other app moves to CloseCurrentApplication. Entering
 * CloseCurrentApplication sends a close command and also finishes with Result(Unit). Any command
 * failure becomes an Error carrying its reason. A DeviceLocked error hands control to a child
 * machine that waits for the user to unlock the device. Both handlers require deviceSession to be
 * set before their state is entered.
 */
package com.daltavo.devicemanagement.api.deviceaction.gotodashboard

import com.freeletics.flowredux.dsl.ChangedState
import com.freeletics.flowredux.dsl.State
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.command.closeapp.CloseRunningApplicationCommand
import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionState
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionStateMachine
import com.daltavo.devicemanagement.internal.deviceaction.DASHBOARD_APP_NAME
import com.daltavo.devicemanagement.internal.deviceaction.WaitingUnlockDeviceAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class GoToDashboardDeviceAction(
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : DeviceActionStateMachine<Unit, GoToDashboardState>(
    dispatcher,
    GoToDashboardState.DashboardCheck
) {

    init {

        spec {

            inState<GoToDashboardState.DashboardCheck> {
                onEnter { dashboardCheck(it) }
            }
            inState<DeviceActionState.Error> {
                // A locked device is handled by waiting for the user to unlock it
                condition({ it.failure is DeviceOperationFailureReason.DeviceLocked }) {
                    // The child's states are mapped back onto this machine. A child Result
                    // overrides to snapshot.lastState; if that is DashboardCheck or
                    // CloseCurrentApplication, entering it runs its onEnter handler again.
                    onEnterStartStateMachine(
                        { _ -> WaitingUnlockDeviceAction(checkNotNull(deviceSession)) },
                        { state, deviceState ->
                            when (deviceState) {
                                is DeviceActionState.Error -> {
                                    // Only a NoResponse from the child replaces this state with a
                                    // new Error. Any other child error leaves the DeviceLocked
                                    // Error in place.
                                    if (deviceState.failure is DeviceOperationFailureReason.NoResponse) {
                                        state.override {
                                            DeviceActionState.Error(state.snapshot, DeviceOperationFailureReason.NoResponse)
                                        }
                                    } else {
                                        state.noChange()
                                    }
                                }

                                is DeviceActionState.Result -> state.override { state.snapshot.lastState }
                                else -> state.noChange()
                            }
                        })
                }
            }

            inState<GoToDashboardState.CloseCurrentApplication> {
                onEnter { closeRunningApp(it) }
            }
        }
    }

    /**
     * Runs on entering DashboardCheck. The single GetAppAndVersionCommand reply decides between
     * finishing now and closing the running app first.
     */
    internal suspend fun dashboardCheck(state: State<GoToDashboardState.DashboardCheck>): ChangedState<DeviceActionState<Unit>> {
        // checkNotNull throws IllegalStateException if no session is attached when the state is
        // entered.
        val session = checkNotNull(deviceSession)
        return when (val result = session.execute(GetAppAndVersionCommand())) {
            is DeviceOperationResult.Failure -> state.override {
                DeviceActionState.Error(
                    state.snapshot,
                    result.reason
                )
            }
            is DeviceOperationResult.Success -> {
                // "BOLOS" is reported when the device is already on the dashboard
                if (result.value.appName == DASHBOARD_APP_NAME) {
                    state.override { DeviceActionState.Result(Unit) }
                } else {
                    // Any other reported app name moves on to closing it, and entering that state
                    // triggers closeRunningApp.
                    state.override { GoToDashboardState.CloseCurrentApplication }
                }
            }
        }
    }

    internal suspend fun closeRunningApp(state: State<GoToDashboardState.CloseCurrentApplication>): ChangedState<DeviceActionState<Unit>> {
        // Fails with IllegalStateException in the same way as dashboardCheck if deviceSession is
        // null.
        val session = checkNotNull(deviceSession)
        return when (val closeApp = session.execute(CloseRunningApplicationCommand())) {
            is DeviceOperationResult.Failure -> state.override {
                DeviceActionState.Error(
                    state.snapshot,
                    closeApp.reason
                )
            }
            is DeviceOperationResult.Success ->
                state.override {
                    // A successful close finishes the action without querying the app name a
                    // second time.
                    DeviceActionState.Result(Unit)
                }
        }
    }
}
