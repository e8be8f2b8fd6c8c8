package com.daltavo.devicemanagement.api.apdu

/**
 * One command APDU: class, instruction, two parameters and optional data.
 */
class Apdu(
    val classInstruction: Byte,
    val instructionMethod: Byte,
    val parameter1: Byte,
    val parameter2: Byte,
    val data: ByteArray?,
)

/**
 * Builds an [Apdu]; fields are set as properties or through the set functions.
 */
class ApduBuilder {
    var classInstruction: Byte = 0
        @JvmName("classInstruction") set
    var instructionMethod: Byte = 0
        @JvmName("instructionMethod") set
    var parameter1: Byte = 0
        @JvmName("parameter1") set
    var parameter2: Byte = 0
        @JvmName("parameter2") set
    var data: ByteArray? = null

    fun setClassInstruction(value: Byte) { classInstruction = value }

    fun setInstructionMethod(value: Byte) { instructionMethod = value }

    fun setParameter1(value: Byte) { parameter1 = value }

    fun setParameter2(value: Byte) { parameter2 = value }

    fun build(): Apdu = Apdu(classInstruction, instructionMethod, parameter1, parameter2, data)
}

fun apdu(block: ApduBuilder.() -> Unit): Apdu = ApduBuilder().apply(block).build()

fun Apdu.uniqueApduPayload(): ApduPayload = UniqueApduPayload(this)

/**
 * [apduFunction] gets whether the chunk is the first and whether it is the last.
 */
fun chunkApduPayload(apduFunction: (Boolean, Boolean) -> Apdu): ApduPayload = ChunkApduDataPayload(apduFunction)

/**
 * CLA INS P1 P2.
 */
internal fun extractRawHeader(apdu: Apdu): ByteArray =
    byteArrayOf(apdu.classInstruction, apdu.instructionMethod, apdu.parameter1, apdu.parameter2)

/**
 * CLA INS P1 P2 Lc data; Lc is 0 when there is no data.
 */
internal fun toRawApdu(apdu: Apdu): ByteArray {
    val data = apdu.data ?: ByteArray(0)
    return extractRawHeader(apdu) + data.size.toByte() + data
}
