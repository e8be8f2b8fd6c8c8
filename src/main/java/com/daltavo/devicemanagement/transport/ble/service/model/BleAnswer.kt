package com.daltavo.devicemanagement.transport.ble.service.model

/**
 * The device's whole answer, in hex, to the request [id].
 */
data class BleAnswer(val id: String, val answer: String)
