package telbevan.app.you

import telbevan.app.net.ApiException
import telbevan.app.net.PlatformSession
import telbevan.app.signer.TextSigner

/**
 * Runs the native screens' API calls inside the app's session and turns how they end into a
 * [Load]. Blocking: call it off the main thread.
 */
class SessionGate(private val platformSession: PlatformSession) {
    /**
     * [block] with [signer]'s session cookie. Without [force], a hardware key that holds no session
     * answers [Load.NeedsDevice] instead of asking the device to sign one in: only a person's tap
     * should wake the device.
     */
    fun <T> load(signer: TextSigner, force: Boolean, block: (session: String) -> T): Load<T> {
        if (signer.hardware && !force && platformSession.current?.signer != signer.address) return Load.NeedsDevice
        return try {
            settle { platformSession.signedIn(signer, block) }
        } catch (refused: ApiException.Rejected) {
            // A fresh session refused as well.
            Load.Failed(refused.message.orEmpty())
        }
    }

    companion object {
        private const val UNAUTHORIZED = 401
        private const val FORBIDDEN = 403

        /**
         * [block]'s value, or the [Load] its failure stands for. A 401 passes on: it is the session
         * that died, and [PlatformSession.signedIn] mints another and runs the call again.
         */
        fun <T> settle(block: () -> T): Load<T> = try {
            Load.Ready(block())
        } catch (refused: ApiException.Rejected) {
            when (refused.status) {
                UNAUTHORIZED -> throw refused
                // The API answers 403 where a current Verified pass is wanted.
                FORBIDDEN -> Load.NeedsPass
                else -> Load.Failed(refused.message.orEmpty())
            }
        } catch (e: Exception) {
            Load.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
