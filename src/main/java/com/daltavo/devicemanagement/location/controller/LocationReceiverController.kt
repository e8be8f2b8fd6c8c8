/*
 * Listens for location provider changes between start and stop, and asks the location service to
 * re-read its setting.
 */
package com.daltavo.devicemanagement.location.controller

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import com.daltavo.corekmputils.Controller
import com.daltavo.devicemanagement.location.service.AndroidLocationService

/**
 * Refreshes the location service when the system reports that location was switched on or off.
 */
internal class LocationReceiverController(
    private val application: Application,
    private val locationService: AndroidLocationService,
) : BroadcastReceiver(), Controller {

    override fun start() {
        application.registerReceiver(this, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    override fun stop() {
        // Android throws if the receiver is not registered, so stop must follow a start.
        application.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Ignores the intent and re-reads the setting; an unchanged state is not re-emitted by the
        // StateFlow.
        locationService.refresh()
    }
}
