package com.daltavo.devicemanagement.transport.ble

import com.daltavo.devicemanagement.api.device.LedgerDevice

/**
 * The model whose APDU service has this UUID, or null for an unknown one.
 */
internal fun String.toDeviceModel(): LedgerDevice? =
    LedgerDevice.entries.firstOrNull { model -> model.getBleInformations().any { it.serviceUuid.equals(this, ignoreCase = true) } }
