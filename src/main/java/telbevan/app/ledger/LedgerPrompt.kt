package telbevan.app.ledger

/** What the hardware wallet waits for the person to do on it before it goes on. */
enum class LedgerPrompt {
    /** Enter the PIN. */
    UNLOCK,

    /** Allow the Solana app to open. */
    CONFIRM_OPEN_APP,
}
