package com.daltavo.devicemanagement.api.discovery

import com.daltavo.devicemanagement.api.device.LedgerDevice

/**
 * A device found by a scan; [timestamp] is when it was last seen, in milliseconds.
 */
data class DiscoveryDevice(
    val uid: String,
    val name: String,
    val type: LedgerDevice?,
    val connectivityType: ConnectivityType,
    val timestamp: Long = System.currentTimeMillis(),
)
