/*
 * Registers the location controllers as one eagerly built list under the LOCATION_CONTROLLERS
 * qualifier.
 */
package com.daltavo.devicemanagement.location.di

import com.daltavo.corekmputils.Controller
import com.daltavo.devicemanagement.location.controller.LocationReceiverController
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal const val LOCATION_CONTROLLERS = "LOCATION_CONTROLLER"

val locationControllerModule = module {
    single<List<Controller>>(qualifier = named(LOCATION_CONTROLLERS), createdAtStart = true) {
        // Creating this list does not register the receiver; that waits for start.
        listOf(LocationReceiverController(application = get(), locationService = get()))
    }
}
