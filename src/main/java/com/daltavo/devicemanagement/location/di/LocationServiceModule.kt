/*
 * Binds one AndroidLocationService under both its own type and LocationService, built from the
 * Context that Koin resolves.
 */
package com.daltavo.devicemanagement.location.di

import com.daltavo.devicemanagement.location.service.AndroidLocationService
import com.daltavo.devicemanagement.location.service.LocationService
import org.koin.dsl.bind
import org.koin.dsl.module

val locationServiceModule = module {
    single { AndroidLocationService(get()) } bind LocationService::class
}
