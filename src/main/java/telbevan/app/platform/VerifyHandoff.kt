package telbevan.app.platform

/**
 * A platform page asking the app to run a check: [purpose], and the platform path to reopen
 * when it is done, if the page named a safe one.
 */
data class VerifyHandoff(val purpose: CheckPurpose, val returnTo: String?)
