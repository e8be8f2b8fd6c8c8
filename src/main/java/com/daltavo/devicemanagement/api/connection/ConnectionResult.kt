/*
 * Public outcome of a connection attempt: the connected device, or Disconnected carrying why the
 * connection did not open. Failure has the same cases, name for name, as
 * InternalConnectionResult.Failure.
 */
package com.daltavo.devicemanagement.api.connection

/**
 * Outcome of a connection attempt.
 */
sealed class ConnectionResult {
    data class Connected(val connectedDevice: ConnectedDevice) : ConnectionResult()

    data class Disconnected(val reason: Failure) : ConnectionResult()

    /**
     * Why a connection did not open.
     */
    sealed class Failure {
        data object BleNotSupported : Failure()
        data object ConnectionTimeout : Failure()
        data object DeviceConnectivityBluetoothDisabled : Failure()
        data object DeviceConnectivityLocationDisabled : Failure()
        data object DeviceNotFound : Failure()
        data object InitializingFailed : Failure()
        data object InternalState : Failure()
        data object NoDeviceAddress : Failure()
        data object PairingFailed : Failure()
        data object PermissionNotGranted : Failure()
        data object ServiceNotFound : Failure()
        /**
         * Keeps a message, which may be null, for failures that none of the named cases cover.
         */
        data class Unknown(val msg: String?) : Failure()
    }
}
