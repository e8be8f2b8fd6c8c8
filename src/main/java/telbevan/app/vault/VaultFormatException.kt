package telbevan.app.vault

/** A vault file is not in the form this build writes. */
class VaultFormatException(message: String) : Exception(message)
