package com.daltavo.devicemanagement.api.device

/**
 * Device models, with the GATT services of those that speak Bluetooth LE.
 */
enum class LedgerDevice(private val bleInformations: List<BleInformation>) {
    NanoS(emptyList()),
    NanoX(listOf(BleInformation.of("0004"))),
    NanoSPlus(emptyList()),
    Stax(listOf(BleInformation.of("6004"))),
    Flex(listOf(BleInformation.of("3004"))),
    NanoGen5(emptyList());

    fun getBleInformations(): List<BleInformation> = bleInformations

    companion object {
        fun getAllDevicesWithBluetooth(): List<LedgerDevice> = entries.filter { it.bleInformations.isNotEmpty() }
    }
}

/**
 * A model's APDU service: notifications come on [notifyUuid], APDU frames go to [writeUuid].
 */
data class BleInformation(
    val serviceUuid: String,
    val notifyUuid: String,
    val writeUuid: String,
) {
    internal companion object {
        /**
         * The service and its characteristics differ only in the model's group and the
         * characteristic's number.
         */
        fun of(model: String): BleInformation = BleInformation(
            serviceUuid = uuid(model, "0000"),
            notifyUuid = uuid(model, "0001"),
            writeUuid = uuid(model, "0002"),
        )

        private fun uuid(model: String, characteristic: String) = "13d63400-2c97-$model-$characteristic-4c6564676572"
    }
}
