/*
 * Bundles the transport and controller modules so that one include loads both.
 */
package com.daltavo.devicemanagement.transport.ble.di

import org.koin.dsl.module

val bluetoothModule = module {
    includes(bluetoothTransportModule, bluetoothControllerModule)
}
