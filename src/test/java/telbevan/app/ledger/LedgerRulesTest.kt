/*
 * Pins three rules of the Ledger code that need no device. LedgerPath writes and parses its two
 * path forms. problemOf maps SDK failure reasons and raw status words to one LedgerProblem each.
 * LedgerSigner.offchainMessage wraps text in a header, a format byte and a little-endian length.
 */
package telbevan.app.ledger

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.command.openapp.OpenApplicationCommandFailureReason
import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.test.assertFailsWith

class LedgerRulesTest {
    @Test
    fun pathsReadBackAsTheyAreWrittenAndNothingElseReads() {
        // Index 0 and the largest Int both round-trip through toString and parse.
        for (path in listOf(LedgerPath(LedgerPath.Form.TELBEVAN, 0), LedgerPath(LedgerPath.Form.LEDGER_LIVE, Int.MAX_VALUE))) {
            assertEquals(path, LedgerPath.parse(path.toString()))
        }
        // TELBEVAN adds a trailing 0' after the account index; LEDGER_LIVE ends at the account
        // index.
        assertEquals("m/44'/501'/3'/0'", LedgerPath(LedgerPath.Form.TELBEVAN, 3).toString())
        assertEquals("m/44'/501'/3'", LedgerPath(LedgerPath.Form.LEDGER_LIVE, 3).toString())
        // Refused in turn: a last index other than 0', another coin, no leading m/, a negative
        // index, one past Int.MAX_VALUE, and an unhardened index.
        for (text in listOf("m/44'/501'/0'/1'", "m/44'/60'/0'", "44'/501'/0'", "m/44'/501'/-1'", "m/44'/501'/2147483648'", "m/44'/501'/0")) {
            assertFailsWith<IllegalArgumentException>(text) { LedgerPath.parse(text) }
        }
    }

    @Test
    fun sdkFailuresAndStatusWordsNameTheirProblem() {
        // Each pair holds what problemOf returned and what it must return. Several SDK reasons
        // fold into one problem, and the SDK's unknown reason carrying "6a80" must map like the
        // status word 0x6A80.
        val seen = listOf(
            problemOf(DiscoveryResult.Failure.BluetoothDisabled) to LedgerProblem.BLUETOOTH_OFF,
            problemOf(DiscoveryResult.Failure.LocationDisabled) to LedgerProblem.LOCATION_OFF,
            problemOf(DiscoveryResult.Failure.BluetoothPermissionNotGranted) to LedgerProblem.PERMISSION,
            problemOf(ConnectionResult.Failure.DeviceConnectivityBluetoothDisabled) to LedgerProblem.BLUETOOTH_OFF,
            problemOf(ConnectionResult.Failure.PermissionNotGranted) to LedgerProblem.PERMISSION,
            problemOf(ConnectionResult.Failure.ConnectionTimeout) to LedgerProblem.NOT_FOUND,
            problemOf(ConnectionResult.Failure.PairingFailed) to LedgerProblem.DISCONNECTED,
            problemOf(DeviceOperationFailureReason.DeviceLocked) to LedgerProblem.LOCKED,
            problemOf(DeviceOperationFailureReason.NoResponse) to LedgerProblem.DISCONNECTED,
            problemOf(OpenApplicationCommandFailureReason.AppNotInstalled) to LedgerProblem.APP_NOT_INSTALLED,
            problemOf(OpenApplicationCommandFailureReason.RefusedByUser) to LedgerProblem.REJECTED,
            problemOf(DeviceOperationFailureReason.Unknown("6a80")) to LedgerProblem.REFUSED,
            problemOf(0x6985) to LedgerProblem.REJECTED,
            problemOf(0x6808) to LedgerProblem.BLIND_SIGNING_OFF,
            problemOf(0x6E00) to LedgerProblem.APP_NOT_OPEN,
            problemOf(0x6D00) to LedgerProblem.APP_NOT_OPEN,
            problemOf(0x6700) to LedgerProblem.TOO_LARGE,
            problemOf(0x6A80) to LedgerProblem.REFUSED,
        )
        // Every pair is checked only once the whole list is built.
        seen.forEach { (got, want) -> assertEquals(want, got) }
    }

    @Test
    fun textIsSignedInTheOffchainFormatItsBytesNeed() {
        // 17 bytes: 0xFF, the 15 characters of "solana offchain", and a zero.
        val header = byteArrayOf(0xFF.toByte()) + "solana offchain".toByteArray() + 0
        // "hi" gets format 0 and its length 2 written as the bytes 2, 0.
        assertArrayEquals(header + byteArrayOf(0, 2, 0) + "hi".toByteArray(), LedgerSigner.offchainMessage("hi"))
        // 1200 bytes of UTF-8 a device can still show, the length little-endian; longer is format 2.
        val shown = "é".repeat(600)
        // "é" is two UTF-8 bytes, so 600 of them make 1200 bytes, 0x04B0, written 0xB0 then 4
        // after format 1.
        assertArrayEquals(header + byteArrayOf(1, 0xB0.toByte(), 4) + shown.toByteArray(), LedgerSigner.offchainMessage(shown))
        // 607 copies make 1214 bytes; index 17 is the first byte after the 17-byte header, the
        // format byte.
        assertEquals(2.toByte(), LedgerSigner.offchainMessage("é".repeat(607))[17])
    }
}
