package telbevan.app.doors

/**
 * The on-chain facts contradict one another.
 */
class BrokenCardException(message: String) : Exception(message)
