package com.daltavo.devicemanagement.api.discovery

/**
 * What a discovery reports: the devices seen now, its end, or why it stopped.
 */
sealed class DiscoveryResult {
    data class DevicesDiscovered(val devices: List<DiscoveryDevice>) : DiscoveryResult()

    data object Ended : DiscoveryResult()

    sealed class Failure : DiscoveryResult() {
        data object LocationDisabled : Failure()
        data object BluetoothDisabled : Failure()
        data object BluetoothBleNotSupported : Failure()
        data object BluetoothPermissionNotGranted : Failure()
        data class Unknown(val msg: String?) : Failure()
    }
}
