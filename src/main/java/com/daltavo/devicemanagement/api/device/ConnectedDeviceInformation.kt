package com.daltavo.devicemanagement.api.device

import com.daltavo.devicemanagement.api.command.getappandversion.AppAndVersion
import com.daltavo.devicemanagement.api.command.getosversion.OsVersion
import com.daltavo.devicemanagement.api.discovery.ConnectivityType

/**
 * State of a connected device, as the session last saw it.
 */
data class ConnectedDeviceInformation(
    val uid: String,
    val name: String,
    val ledgerDevice: LedgerDevice,
    val connectivityType: ConnectivityType,
    val status: DeviceStatus,
    val osVersion: OsVersion?,
    val appAndVersion: AppAndVersion?,
    val applicationVersions: List<AppAndVersion>,
)
