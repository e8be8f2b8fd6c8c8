package com.daltavo.devicemanagement.internal.connection

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.discovery.ConnectivityType

/**
 * A device a transport has connected; [sendApduFn] sends one raw APDU and returns its raw answer.
 */
class InternalConnectedDevice(
    val id: String,
    val name: String,
    val ledgerDevice: LedgerDevice,
    val connectivity: ConnectivityType,
    val sendApduFn: suspend (ByteArray) -> DeviceOperationResult<ByteArray>,
) {
    override fun toString(): String = "InternalConnectedDevice(id=$id, name=$name, ledgerDevice=$ledgerDevice)"
}
