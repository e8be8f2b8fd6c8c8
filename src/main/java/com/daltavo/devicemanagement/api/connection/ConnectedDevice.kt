/*
 * Public view of a device with an open session, and a mapping from the internal device that leaves
 * out its APDU-sending function.
 */
package com.daltavo.devicemanagement.api.connection

import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice

/**
 * A device with an open session.
 */
data class ConnectedDevice(
    val uid: String,
    val name: String,
    val ledgerDevice: LedgerDevice,
    val connectivityType: ConnectivityType,
)

/**
 * Renames id to uid and connectivity to connectivityType; the name and the model pass unchanged.
 */
fun InternalConnectedDevice.toConnectedDevice(): ConnectedDevice =
    ConnectedDevice(uid = id, name = name, ledgerDevice = ledgerDevice, connectivityType = connectivity)
