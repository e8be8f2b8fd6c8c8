/*
 * Opens the named app on the device through a state machine that starts in OnboardingCheck and
 * moves straight to AppOpenCheck. AppOpenCheck asks which app is running: if it is the target, the
 * action finishes; if it is the dashboard, the app is opened; any other app is closed first and
 * then the target is opened. Each step that sends a command turns a failed result into an Error
 * state that keeps the step that failed as lastState. A DeviceLocked error runs a nested unlock
 * action and then re-enters that step, which sends its command again.
 */
package com.daltavo.devicemanagement.api.deviceaction.openapp

import com.freeletics.flowredux.dsl.ChangedState
import com.freeletics.flowredux.dsl.State
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.command.closeapp.CloseRunningApplicationCommand
import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.command.openapp.OpenApplicationCommand
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionState
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionStateMachine
import com.daltavo.devicemanagement.api.devicesession.DeviceSession
import com.daltavo.devicemanagement.internal.deviceaction.DASHBOARD_APP_NAME
import com.daltavo.devicemanagement.internal.deviceaction.WaitingUnlockDeviceAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class OpenApplicationDeviceAction @JvmOverloads constructor(
    private val appName: String,
    private var session: DeviceSession? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) :
    DeviceActionStateMachine<Unit, OpenApplicationState>(
        dispatcher, OpenApplicationState.OnboardingCheck
    ) {

    init {
        // A session passed to the constructor replaces the inherited deviceSession; when it is
        // null, the inherited one is kept.
        deviceSession = session ?: deviceSession
        spec {
            inState<OpenApplicationState.OnboardingCheck> {
                onEnter(this@OpenApplicationDeviceAction::onBoardingCheck)
            }

            // While the device is locked, run the unlock flow and resume from the previous state
            inState<DeviceActionState.Error> {
                // Only DeviceLocked errors are handled here. Other failure reasons get no handler
                // in this spec.
                condition({ it.failure is DeviceOperationFailureReason.DeviceLocked }) {
                    // The unlock machine needs a session, so checkNotNull throws an
                    // IllegalStateException here if deviceSession is still null.
                    onEnterStartStateMachine(
                        { WaitingUnlockDeviceAction(checkNotNull(this@OpenApplicationDeviceAction.deviceSession)) }
                    ) { state, deviceState ->
                        when {
                            deviceState is DeviceActionState.Error ->
                                if (deviceState.failure is DeviceOperationFailureReason.NoResponse) {
                                    // state.snapshot is the current Error, so the new Error's
                                    // lastState is that DeviceLocked Error, not the step that
                                    // first failed.
                                    state.override { DeviceActionState.Error(lastState = state.snapshot, failure = DeviceOperationFailureReason.NoResponse) }
                                } else {
                                    // An unlock error other than NoResponse leaves the
                                    // DeviceLocked Error as it is.
                                    state.noChange()
                                }
                            // The unlock flow succeeded, so go back to the state that failed with
                            // DeviceLocked. Its onEnter runs again and resends its command.
                            deviceState is DeviceActionState.Result -> state.override {
                                    state.snapshot.lastState
                            }
                            else -> {
                                // Unlock states that are neither Error nor Result, such as
                                // progress states, do not move this machine.
                                state.noChange()
                            }
                        }
                    }
                }
            }
            inState<OpenApplicationState.AppOpenCheck> {
                onEnter(this@OpenApplicationDeviceAction::appOpenCheck)
            }
            inState<OpenApplicationState.CloseCurrentApplication> {
                onEnter(this@OpenApplicationDeviceAction::closeRunningApp)
            }
            inState<OpenApplicationState.OpenApplication> {
                onEnter(this@OpenApplicationDeviceAction::openApplication)
            }
        }
    }

    /**
     * OpenApplication is reported as an intermediate value paired with ConfirmOpenApp, so
     * observers see this step before the open command's result arrives. Every other state uses the
     * base mapping.
     */
    override fun stateToDeviceOperationResult(result: Any): DeviceActionResult<Unit> =
        when (result) {
            is OpenApplicationState.OpenApplication -> DeviceActionResult.IntermediateValue(result, OpenApplicationUserInteractionDeviceAction.ConfirmOpenApp)
            else -> super.stateToDeviceOperationResult(result)
        }

    internal suspend fun onBoardingCheck(
        state: State<OpenApplicationState.OnboardingCheck>
    ): ChangedState<out DeviceActionState<Unit>> {
        // No command is sent in this step; it only moves the machine on to AppOpenCheck.
        return state.override { OpenApplicationState.AppOpenCheck }
    }

    internal suspend fun appOpenCheck(
        state: State<OpenApplicationState.AppOpenCheck>
    ): ChangedState<out DeviceActionState<Unit>> {
        // Like the other command steps, this throws an IllegalStateException if no session has
        // been set.
        val result = checkNotNull(deviceSession).execute(GetAppAndVersionCommand())
        return when (result) {
            is DeviceOperationResult.Failure -> state.override {
                DeviceActionState.Error(
                    lastState = state.snapshot,
                    failure = result.reason
                )
            }
            // "BOLOS" is the dashboard, so the app can be opened directly
            is DeviceOperationResult.Success -> when (result.value.appName) {
                // This branch is checked first, so if appName is the dashboard name itself, the
                // action finishes here without sending an open command.
                appName -> state.override {
                    DeviceActionState.Result(Unit)
                }
                DASHBOARD_APP_NAME -> state.override {
                    OpenApplicationState.OpenApplication
                }

                else -> state.override {
                    // Any other running app must be closed before the target app can be opened.
                    OpenApplicationState.CloseCurrentApplication
                }
            }
        }
    }

    internal suspend fun closeRunningApp(state: State<OpenApplicationState.CloseCurrentApplication>): ChangedState<out DeviceActionState<Unit>> {
        val result = checkNotNull(deviceSession).execute(CloseRunningApplicationCommand())
        return when (result) {
            is DeviceOperationResult.Failure -> state.override {
                // Keeping the snapshot as lastState lets a later unlock re-enter this state and
                // retry the close.
                DeviceActionState.Error(
                    lastState = state.snapshot,
                    failure = result.reason
                )
            }
            is DeviceOperationResult.Success ->
                state.override {
                    // After the close succeeds, the open step always follows, so the running app
                    // is never queried again.
                    OpenApplicationState.OpenApplication
                }
        }
    }

    internal suspend fun openApplication(
        state: State<OpenApplicationState.OpenApplication>
    ): ChangedState<out DeviceActionState<Unit>> {
        // The open command is sent with the constructor's appName. Re-entering this state after an
        // unlock sends it again.
        val result = checkNotNull(deviceSession).execute(OpenApplicationCommand(appName))
        return when (result) {
            is DeviceOperationResult.Failure -> state.override {
                DeviceActionState.Error(
                    lastState = state.snapshot,
                    failure = result.reason
                )
            }
            is DeviceOperationResult.Success ->
                state.override {
                    // Success carries no value, so the action ends with Result(Unit).
                    DeviceActionState.Result(Unit)
                }
        }
    }
}
