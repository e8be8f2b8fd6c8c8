package telbevan.app.ledger

import android.bluetooth.BluetoothAdapter

/** Whether this phone can reach a hardware wallet at all. */
object LedgerAvailability {
    /**
     * [make]'s value on a phone with a Bluetooth radio for the SDK's search, else null: without
     * one, the hardware door is not offered.
     */
    fun <T> ifSupported(make: () -> T): T? {
        // The one way to the radio that needs no context: null where the phone has none.
        @Suppress("DEPRECATION")
        val radio = BluetoothAdapter.getDefaultAdapter()
        return if (radio != null) make() else null
    }
}
