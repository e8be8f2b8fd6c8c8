package telbevan.app.vault

import telbevan.app.ledger.LedgerPath

/**
 * Which Ledger a hardware-kind account signs with, and how to ask it: its address, derivation
 * path and device name.
 */
data class HardwareKeyRecord(val address: String, val path: LedgerPath, val deviceName: String)
