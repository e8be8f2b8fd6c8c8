package telbevan.app.ledger

import androidx.annotation.StringRes
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.command.openapp.OpenApplicationCommandFailureReason
import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import telbevan.app.R

/** What stands between the app and the hardware wallet, as the person has to see to it. */
enum class LedgerProblem {
    APP_NOT_INSTALLED,
    APP_NOT_OPEN,
    BLIND_SIGNING_OFF,
    BLUETOOTH_OFF,
    DISCONNECTED,
    LOCATION_OFF,
    LOCKED,
    NOT_FOUND,
    PERMISSION,

    /** The device turned the request down by itself. */
    REFUSED,

    /** The person declined on the device. */
    REJECTED,
    TOO_LARGE,

    /** The device holds other keys than the account it was asked for. */
    WRONG_DEVICE,
}

/** The line that tells the person what to do about this problem. */
@StringRes
fun LedgerProblem.textResource(): Int = when (this) {
    LedgerProblem.APP_NOT_INSTALLED -> R.string.ledger_problem_app_not_installed
    LedgerProblem.APP_NOT_OPEN -> R.string.ledger_problem_app_not_open
    LedgerProblem.BLIND_SIGNING_OFF -> R.string.ledger_problem_blind_signing_off
    LedgerProblem.BLUETOOTH_OFF -> R.string.ledger_problem_bluetooth_off
    LedgerProblem.DISCONNECTED -> R.string.ledger_problem_disconnected
    LedgerProblem.LOCATION_OFF -> R.string.ledger_problem_location_off
    LedgerProblem.LOCKED -> R.string.ledger_problem_locked
    LedgerProblem.NOT_FOUND -> R.string.ledger_problem_not_found
    LedgerProblem.PERMISSION -> R.string.ledger_problem_permission
    LedgerProblem.REFUSED -> R.string.ledger_problem_refused
    LedgerProblem.REJECTED -> R.string.ledger_problem_rejected
    LedgerProblem.TOO_LARGE -> R.string.ledger_problem_too_large
    LedgerProblem.WRONG_DEVICE -> R.string.ledger_problem_wrong_device
}

internal fun problemOf(failure: DiscoveryResult.Failure): LedgerProblem = when (failure) {
    DiscoveryResult.Failure.BluetoothDisabled -> LedgerProblem.BLUETOOTH_OFF
    DiscoveryResult.Failure.LocationDisabled -> LedgerProblem.LOCATION_OFF
    DiscoveryResult.Failure.BluetoothPermissionNotGranted -> LedgerProblem.PERMISSION
    DiscoveryResult.Failure.BluetoothBleNotSupported, is DiscoveryResult.Failure.Unknown -> LedgerProblem.NOT_FOUND
}

internal fun problemOf(failure: ConnectionResult.Failure): LedgerProblem = when (failure) {
    ConnectionResult.Failure.DeviceConnectivityBluetoothDisabled -> LedgerProblem.BLUETOOTH_OFF
    ConnectionResult.Failure.DeviceConnectivityLocationDisabled -> LedgerProblem.LOCATION_OFF
    ConnectionResult.Failure.PermissionNotGranted -> LedgerProblem.PERMISSION
    // The device did not answer where the search saw it.
    ConnectionResult.Failure.BleNotSupported, ConnectionResult.Failure.ConnectionTimeout,
    ConnectionResult.Failure.DeviceNotFound, ConnectionResult.Failure.NoDeviceAddress -> LedgerProblem.NOT_FOUND
    // The link opened and then broke off.
    ConnectionResult.Failure.InitializingFailed, ConnectionResult.Failure.InternalState,
    ConnectionResult.Failure.PairingFailed, ConnectionResult.Failure.ServiceNotFound,
    is ConnectionResult.Failure.Unknown -> LedgerProblem.DISCONNECTED
}

internal fun problemOf(reason: DeviceOperationFailureReason): LedgerProblem = when (reason) {
    DeviceOperationFailureReason.DeviceLocked -> LedgerProblem.LOCKED
    // No answer, or no session left to send in.
    DeviceOperationFailureReason.NoResponse, DeviceOperationFailureReason.DeviceNotFound -> LedgerProblem.DISCONNECTED
    OpenApplicationCommandFailureReason.RefusedByUser -> LedgerProblem.REJECTED
    OpenApplicationCommandFailureReason.AppNotInstalled -> LedgerProblem.APP_NOT_INSTALLED
    else -> LedgerProblem.REFUSED
}

/** The problem a status word other than 9000 names, from the device or from its Solana app. */
internal fun problemOf(statusWord: Int): LedgerProblem = when (statusWord) {
    0x5515 -> LedgerProblem.LOCKED
    0x6985 -> LedgerProblem.REJECTED
    0x6808 -> LedgerProblem.BLIND_SIGNING_OFF
    // The class or instruction is unknown to whatever is open: the dashboard or another app.
    0x6E00, 0x6D00 -> LedgerProblem.APP_NOT_OPEN
    0x6700 -> LedgerProblem.TOO_LARGE
    else -> LedgerProblem.REFUSED
}
