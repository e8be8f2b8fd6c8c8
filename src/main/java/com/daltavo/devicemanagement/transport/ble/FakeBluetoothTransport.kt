// Stand-in for the Bluetooth LE link and the hardware wallet at its other end, selected by the SDK's
// ENABLE_FAKE property: one device that is always in range and answers through [FakeDevice].
package com.daltavo.devicemanagement.transport.ble

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectionResult
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.transport.ble.model.BluetoothState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext

/**
 * A Bluetooth transport whose one device, [device], needs no radio.
 */
class FakeBluetoothTransport(private val dispatcher: CoroutineDispatcher) : BluetoothTransport {
    /**
     * The one device every connection answers from. Its state, such as lock or refuse, survives
     * disconnect and reconnect.
     */
    val device = FakeDevice()

    private val discoveryDevice = DiscoveryDevice(
        uid = FAKE_DEVICE_UID,
        name = "Nano X FAKE",
        type = LedgerDevice.NanoX,
        connectivityType = ConnectivityType.Bluetooth(rssi = -50),
    )

    /**
     * Only ever holds Enabled. It is exposed as a plain Flow, so nothing outside changes it.
     */
    override val bluetoothStateFlow: Flow<BluetoothState> = MutableStateFlow(BluetoothState.Enabled)

    /**
     * Each scan emits one list holding one copy stamped with the current time, then completes.
     */
    override fun startScan(): Flow<List<DiscoveryDevice>> =
        flowOf(listOf(discoveryDevice.copy(timestamp = System.currentTimeMillis())))

    override fun stopScan() = Unit

    override suspend fun connect(discoveryDevice: DiscoveryDevice): InternalConnectionResult {
        // Matched by uid alone; the argument's other fields are ignored.
        if (discoveryDevice.uid != FAKE_DEVICE_UID) {
            return InternalConnectionResult.ConnectionError(InternalConnectionResult.Failure.DeviceNotFound)
        }
        // Each connect builds a new connected device, but its send function always runs
        // FakeDevice.answer on dispatcher and wraps the bytes in Success. Status words such as
        // 5515 therefore arrive inside a successful result.
        return InternalConnectionResult.Connected(
            InternalConnectedDevice(
                id = FAKE_DEVICE_UID,
                name = this.discoveryDevice.name,
                ledgerDevice = LedgerDevice.NanoX,
                connectivity = this.discoveryDevice.connectivityType,
                sendApduFn = { apdu -> withContext(dispatcher) { DeviceOperationResult.Success(device.answer(apdu)) } },
            ),
        )
    }

    /**
     * There is no link to close, so FakeDevice keeps its open app and other state.
     */
    override suspend fun disconnect(deviceId: String) = Unit

    /**
     * These three checks are fixed to true, so no Bluetooth error state can arise here.
     */
    override fun isBluetoothEnabled(): Boolean = true

    override fun isBleSupported(): Boolean = true

    override fun isPermissionGranted(): Boolean = true

    companion object {
        /**
         * The only uid that connect accepts.
         */
        const val FAKE_DEVICE_UID = "FA:KE:00:00:00:01"
    }
}
