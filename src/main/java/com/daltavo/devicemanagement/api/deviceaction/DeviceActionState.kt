package com.daltavo.devicemanagement.api.deviceaction

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason

/**
 * A state of a device action's machine; each action adds its own steps.
 */
abstract class DeviceActionState<out R> {
    data class Result<out R>(val value: R) : DeviceActionState<R>()

    /**
     * The step [lastState] failed with [failure]. An error carries no value, so it fits every
     * action; [lastState] is typed the same way, so that the step can be entered again.
     */
    class Error(lastState: DeviceActionState<*>, val failure: DeviceOperationFailureReason) :
        DeviceActionState<Nothing>() {
        @Suppress("UNCHECKED_CAST")
        val lastState: DeviceActionState<Nothing> = lastState as DeviceActionState<Nothing>

        override fun toString(): String = "Error(lastState=$lastState, failure=$failure)"
    }
}
