/*
 * Runs a small state machine that waits for a locked device to be unlocked. On entry it sends an
 * app-and-version command. A DeviceLocked failure moves it to Error, while success or any other
 * failure ends in Result(Unit). While in Error it collects a polling flow of device statuses. A
 * non-locked status yields Result, and running out of retries yields Error with NoResponse.
 */
package com.daltavo.devicemanagement.internal.deviceaction

import com.freeletics.flowredux.dsl.ChangedState
import com.freeletics.flowredux.dsl.FlowReduxStateMachine
import com.freeletics.flowredux.dsl.State
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.device.DeviceStatus
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionState
import com.daltavo.devicemanagement.api.devicesession.DeviceSession
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

internal class WaitingUnlockDeviceAction<A : Any>(
    private val deviceSession: DeviceSession,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : FlowReduxStateMachine<DeviceActionState<Unit>, A>(
    WaitingUnlockDeviceState.CheckDeviceStatus,
) {
    /**
     * Runs the session-state observer outside the channelFlow's own scope; the flow's onCompletion
     * cancels it.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    init {
        spec {
            inState<WaitingUnlockDeviceState.CheckDeviceStatus> {
                onEnter { getAppAndVersion(it) }
            }
            inState<DeviceActionState.Error> {
                collectWhileInState(
                    { unlockRetry() },
                ) { status, state ->
                    when (status) {
                        // Still locked: stay in Error and wait for the next polled status.
                        DeviceStatus.LOCKED -> state.noChange()
                        // Real BUSY statuses are filtered out in unlockRetry, so BUSY here only
                        // comes from its own send when retries run out.
                        DeviceStatus.BUSY -> state.override {
                            DeviceActionState.Error(state.snapshot, DeviceOperationFailureReason.NoResponse)
                        }
                        else -> state.override { DeviceActionState.Result(Unit) }
                    }
                }
            }
        }
    }

    internal suspend fun getAppAndVersion(state: State<WaitingUnlockDeviceState.CheckDeviceStatus>): ChangedState<DeviceActionState<Unit>> {
        val deviceOperationResult = deviceSession.execute(GetAppAndVersionCommand())
        return when (deviceOperationResult) {
            is DeviceOperationResult.Failure -> {
                // Only a locked device leads to the waiting phase; other failure reasons count as
                // no unlock being needed.
                if (deviceOperationResult.reason is DeviceOperationFailureReason.DeviceLocked) {
                    state.override { DeviceActionState.Error(state.snapshot, deviceOperationResult.reason) }
                } else {
                    state.override { DeviceActionState.Result(Unit) }
                }
            }
            is DeviceOperationResult.Success -> state.override { DeviceActionState.Result(Unit) }
        }
    }

    // Polls the device status until it is no longer locked; after 30 attempts emits BUSY and closes.
    private fun unlockRetry(): Flow<DeviceStatus> {
        // Refreshes continue only while the counter is below MAX_RETRY. With a limit of 3, the
        // onStart refresh plus two more give three refreshes in total.
        var retryCounter = 1
        return channelFlow<DeviceStatus> {
            deviceSession.observeDeviceSessionState()
                .filter { it.status != DeviceStatus.BUSY }
                .onStart { deviceSession.refreshSession() }
                .onEach { information ->
                    if (isActive) {
                        send(information.status)
                    }
                    if (information.status == DeviceStatus.LOCKED && retryCounter < MAX_RETRY) {
                        deviceSession.refreshSession()
                        retryCounter++
                    } else {
                        // The real status was already sent above, so a non-locked status reaches
                        // the collector before this BUSY marker and the channel closing.
                        send(DeviceStatus.BUSY)
                        channel.close()
                    }
                    delay(2.seconds)
                }
                .launchIn(scope)

            // Keeps the channelFlow open until the channel is closed above or the collector
            // cancels.
            awaitClose { isActive }
        }.onCompletion { scope.cancel() }
    }
}
