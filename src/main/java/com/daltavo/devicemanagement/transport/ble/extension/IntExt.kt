package com.daltavo.devicemanagement.transport.ble.extension

/**
 * Lowercase hex without leading zeros, as used in log tags.
 */
fun Int.toHexString(): String = Integer.toHexString(this)
