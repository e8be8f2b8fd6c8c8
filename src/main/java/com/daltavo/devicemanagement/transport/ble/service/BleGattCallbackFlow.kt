/*
 * Adapts Android's GATT callbacks into a queue. Each override wraps its arguments in a GattEvent,
 * logs it with the id and puts it on an unbounded channel. The reader iterates events; clear
 * closes the channel, after which the reader gets the events already queued and then its loop
 * ends.
 */
package com.daltavo.devicemanagement.transport.ble.service

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.debug
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

private const val TAG = "BleGattCallbackFlow"

/**
 * Turns the GATT callbacks, which arrive on binder threads, into events read in order by one
 * consumer; events wait until it reads them.
 */
class BleGattCallbackFlow(
    private val loggerService: LoggerService,
    private val id: String,
) : BluetoothGattCallback() {
    /**
     * UNLIMITED lets trySend on a binder thread never suspend and never drop an event while the
     * channel is open.
     */
    private val channel = Channel<GattEvent>(Channel.UNLIMITED)

    /**
     * Exposed only as a ReceiveChannel, so readers cannot send into it or close it.
     */
    val events: ReceiveChannel<GattEvent> = channel

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        emit(GattEvent.ConnectionStateChanged(status, newState))

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = emit(GattEvent.ServicesDiscovered(status))

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = emit(GattEvent.MtuChanged(mtu, status))

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        emit(GattEvent.DescriptorWritten(status))

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        emit(GattEvent.CharacteristicWritten(status))

    // Android 13 and newer call this one only.
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
        emit(GattEvent.CharacteristicChanged(value))

    /**
     * Older Android versions call only this variant; the bytes are read from the characteristic
     * while the callback runs.
     */
    @Deprecated("Android 12 and older")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
        emit(GattEvent.CharacteristicChanged(characteristic.value))

    /**
     * Closing keeps the queued events for the reader, and events sent afterwards are refused.
     */
    fun clear() {
        channel.close()
    }

    private fun emit(event: GattEvent) {
        loggerService.debug(TAG, "[$id] $event")
        // trySend's result is not checked, so an event arriving after clear is only logged.
        channel.trySend(event)
    }

    /**
     * One GATT callback; statuses are BluetoothGatt's.
     */
    sealed class GattEvent {
        data class ConnectionStateChanged(val status: Int, val newState: Int) : GattEvent()
        data class ServicesDiscovered(val status: Int) : GattEvent()
        data class MtuChanged(val mtu: Int, val status: Int) : GattEvent()
        data class DescriptorWritten(val status: Int) : GattEvent()
        data class CharacteristicWritten(val status: Int) : GattEvent()
        /**
         * A plain class, so two events with the same bytes are not equal.
         */
        class CharacteristicChanged(val value: ByteArray) : GattEvent()
    }
}
