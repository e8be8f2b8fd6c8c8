/*
 * Result of a transport's connect: the connected internal device, which carries the function that
 * sends APDUs, or a ConnectionError with a Failure. Its failure cases match
 * ConnectionResult.Failure by name.
 */
package com.daltavo.devicemanagement.internal.connection

/**
 * What a transport's connect returns.
 */
sealed class InternalConnectionResult {
    data class Connected(val device: InternalConnectedDevice) : InternalConnectionResult()

    data class ConnectionError(val error: Failure) : InternalConnectionResult()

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
         * Carries an optional message for failures that none of the named cases cover.
         */
        data class Unknown(val msg: String?) : Failure()
    }
}
