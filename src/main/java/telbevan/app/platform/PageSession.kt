package telbevan.app.platform

/**
 * What one load of a platform page reports of its session with the API: whether it is signed
 * in, and the wallet the session acts for.
 */
data class PageSession(val signedIn: Boolean, val wallet: String?)
