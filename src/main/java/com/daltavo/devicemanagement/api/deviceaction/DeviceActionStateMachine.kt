package com.daltavo.devicemanagement.api.deviceaction

import com.freeletics.flowredux.dsl.FlowReduxStateMachine
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.devicesession.DeviceSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job

/**
 * Defines a state machine and handle the work to communicate with the device. The [state] is
 * exposed to the user through the logic of [DeviceActionState] and [DeviceActionResult] ONLY.
 * These [DeviceActionState], [DeviceActionResult] mean the state machine state directly while any
 * inner states of the state machine stay internal and hidden to users.
 *
 * In other terms: the device action consumer depends only on [DeviceActionState] / [DeviceActionResult]s
 * while the [DeviceActionStateMachine] depends on the inner [DeviceActionState]s generic to
 * the actual action.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class DeviceActionStateMachine<R, Action : Any>(
  dispatcher: CoroutineDispatcher,
  initialState: DeviceActionState<R>,
) : FlowReduxStateMachine<DeviceActionState<R>, Action>(initialState),
  DeviceAction<R> {

  private val scope = CoroutineScope(dispatcher + SupervisorJob())

  /**
   * Custom [DeviceSession] used for the whole duration of the execution of the action.
   */
  internal var deviceSession: DeviceSession? = null

  override fun launch(deviceSession: DeviceSession): Flow<DeviceActionResult<R>> {
    // Register the device:
    this.deviceSession = deviceSession
    // Emit successful or failed intermediate computation values.
    return channelFlow {
      // Collection runs in the private scope rather than the collector's, so cancel() is what
      // stops the state machine's flow. A run cancelled just before may still be ending, and the
      // state machine takes one collector at a time.
      scope.coroutineContext.job.children.forEach { it.join() }
      state.map { stateToDeviceOperationResult(it) }
        .onEach {
          send(it)
          if (it is DeviceActionResult.Success || it is DeviceActionResult.Failure) {
            // Closing on Success or Failure ends the flow after the terminal result has been sent.
            // awaitClose then returns, and onCompletion runs cancel().
            channel.close()
          }
        }
        .launchIn(scope)

      // Suspends until the channel is closed, either by a terminal result or by the collector
      // going away.
      awaitClose { isActive }
    }.onCompletion { cancel() }
  }

  /**
   * Cancel the device operation.
   */
  override fun cancel() {
    // Only the runs are cancelled; the scope stays open for the next launch.
    scope.coroutineContext.cancelChildren()
    // After this, getDeviceSession() throws until launch is called again.
    deviceSession = null
  }

  /**
   * Error maps to Failure, Result maps to Success, and every other state is passed through as
   * IntermediateValue. A locked device is not an end: the action waits for the unlock, so that
   * Error is passed through asking the user to unlock.
   */
  open fun stateToDeviceOperationResult(result: Any): DeviceActionResult<R> {
    @Suppress("UNCHECKED_CAST")
    val state = result as DeviceActionState<R>
    return when (state) {
      is DeviceActionState.Error if state.failure == DeviceOperationFailureReason.DeviceLocked ->
        DeviceActionResult.IntermediateValue(state, UserInteractionRequirement.UnlockDevice)
      is DeviceActionState.Error -> DeviceActionResult.Failure(state.failure)
      is DeviceActionState.Result -> DeviceActionResult.Success(state.value)
      else -> DeviceActionResult.IntermediateValue(state)
    }
  }

  //
  // Getters
  //

  fun getDeviceSession(): DeviceSession = requireNotNull(deviceSession)
}
