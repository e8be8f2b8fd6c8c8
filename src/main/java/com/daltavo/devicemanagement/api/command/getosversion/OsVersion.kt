package com.daltavo.devicemanagement.api.command.getosversion

/**
 * Response of [GetOsVersionCommand].
 *
 * @property targetId The targetId of connected device
 * @property secureElementVersion The Secure Element version of device
 * @property microcontrollerSephVersion The Microcontroller (or Seph) version of device
 * @property microcontrollerBootloaderVersion The Microcontroller (or Seph) bootloader version of device
 * @property hardwareVersion The Hardware version
 * @property languagePackId The language packs id
 */
data class OsVersion(
    val targetId: UInt,
    val secureElementVersion: String,
    val microcontrollerSephVersion: String,
    val microcontrollerBootloaderVersion: String,
    val hardwareVersion: String?,
    val languagePackId: Int?
)
