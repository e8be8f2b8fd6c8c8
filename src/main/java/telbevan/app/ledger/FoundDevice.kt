package telbevan.app.ledger

import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice

/** A hardware wallet the search saw, as the search screen lists it. */
data class FoundDevice internal constructor(internal val device: DiscoveryDevice) {
    /** The name the device advertises. */
    val name: String get() = device.name

    /** The model's name in words ("Nano X"), or the device's name when the search could not tell. */
    val model: String get() = device.type?.name?.replace(Regex("(?<=.)(?=[A-Z])"), " ") ?: device.name

    val overUsb: Boolean get() = device.connectivityType == ConnectivityType.Usb
}
