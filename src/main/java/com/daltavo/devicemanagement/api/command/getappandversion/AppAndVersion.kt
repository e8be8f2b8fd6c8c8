package com.daltavo.devicemanagement.api.command.getappandversion

/**
 * Response of [GetAppAndVersionCommand].
 *
 * @property appName The name of the application running on device
 * @property appVersion The version of the application running on device
 */
data class AppAndVersion(
    val appName: String,
    val appVersion: String
)
