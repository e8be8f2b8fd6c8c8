package telbevan.app.account

import telbevan.app.ffi.PasswordEnvelope

/** The account calls the app makes with a session it holds. */
interface AccountApi {
    /** Files [envelope] in [identity]'s key vault as its password wrap; [cookie] is the session. */
    fun storePasswordEnvelope(identity: String, envelope: PasswordEnvelope, cookie: String)
}
