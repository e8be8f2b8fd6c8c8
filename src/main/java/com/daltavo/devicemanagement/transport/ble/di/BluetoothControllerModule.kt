/*
 * Koin module that provides the Bluetooth controllers as a list stored under a qualifier. The list
 * is created eagerly when Koin starts.
 */
package com.daltavo.devicemanagement.transport.ble.di

import com.daltavo.corekmputils.Controller
import com.daltavo.devicemanagement.transport.ble.controller.BluetoothReceiverController

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Consumers must look up the list by this qualifier string to start or stop the controllers.
 */
internal const val BLUETOOTH_CONTROLLERS = "BLUETOOTH_CONTROLLER"

val bluetoothControllerModule = module {
    single<List<Controller>>(qualifier = named(BLUETOOTH_CONTROLLERS), createdAtStart = true) {
        listOf(
            BluetoothReceiverController(
                application = get(),
                eventDispatcher = get(),
                loggerService = get(),
            )
        )
    }
}
