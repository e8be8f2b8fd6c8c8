package com.daltavo.devicemanagement.api.devicesession

/**
 * Polls a session's device state.
 */
interface DeviceSessionRefresher {
    suspend fun refreshSession()

    suspend fun stopPolling()

    fun startPolling()
}
