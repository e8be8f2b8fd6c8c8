package telbevan.app

import javax.crypto.Cipher

/**
 * The interface between the app and the platform biometric authorisation.
 */
interface Biometrics {
    /** Whether this device can ask at all. */
    fun available(): Boolean

    /**
     * Prompt, then hand the authorised cipher to [onAuthorised] on success, or raise the
     * matching callback.
     */
    fun prompt(
        title: Int,
        subtitle: Int,
        negative: Int,
        cipher: Cipher,
        onAuthorised: (Cipher) -> Unit,
        onCancelled: () -> Unit,
        onFailed: (CharSequence) -> Unit,
    )
}
