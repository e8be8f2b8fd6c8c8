package telbevan.app.ledger

/** The hardware wallet could not do what was asked, for a reason the person can see to. */
class LedgerException(val problem: LedgerProblem, message: String) : Exception(message)
