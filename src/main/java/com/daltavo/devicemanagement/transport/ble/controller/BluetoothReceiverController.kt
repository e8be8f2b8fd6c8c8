/*
 * Turns Bluetooth adapter on/off broadcasts into SDK events while started. start registers this
 * receiver on the application context for adapter state changes, and stop unregisters it. Calling
 * stop without an earlier start makes unregisterReceiver throw. onReceive reads the new state and
 * dispatches BluetoothEnabled or BluetoothDisabled; every other state is only logged.
 */
package com.daltavo.devicemanagement.transport.ble.controller

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.daltavo.corekmputils.Controller
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.debug
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher
import com.daltavo.devicemanagement.internal.transport.BluetoothTransportEvent

private const val TAG = "BluetoothReceiverController"

internal class BluetoothReceiverController(
    private val application: Application,
    private val eventDispatcher: SdkEventDispatcher,
    private val loggerService: LoggerService,
) : BroadcastReceiver(), Controller {

    override fun start() {
        loggerService.debug(TAG, "start BluetoothReceiverController")
        // Registering on the Application context means the receiver stays active until stop is
        // called, not just while one screen is open.
        application.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun stop() {
        loggerService.debug(TAG, "stop BluetoothReceiverController")
        application.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        loggerService.debug(TAG, "receive")
        // Only the state-change action is handled. Any other action falls through with nothing
        // done.
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing state extra yields -1, which goes to the logging branch. So do the
                // transitional states such as STATE_TURNING_ON.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_OFF -> {
                        eventDispatcher.dispatch(BluetoothTransportEvent.BluetoothDisabled)
                    }

                    BluetoothAdapter.STATE_ON -> {
                        eventDispatcher.dispatch(BluetoothTransportEvent.BluetoothEnabled)
                    }

                    else -> {
                        loggerService.debug(TAG, "not handled")
                    }
                }
            }
        }
    }
}
