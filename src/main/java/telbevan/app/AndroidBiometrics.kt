/*
 * Runs a system biometric prompt restricted to strong biometrics and tied to a Cipher, then
 * reports the result through callbacks. available() checks whether strong biometrics can be used
 * right now. prompt() builds the prompt settings and creates a BiometricPrompt whose callbacks run
 * on the given executor. It then authenticates with the cipher wrapped in a CryptoObject, and on
 * success hands back the cipher taken from the result.
 */
package telbevan.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import javax.crypto.Cipher

class AndroidBiometrics(
  private val activity: FragmentActivity,
  private val mainExecutor: Executor,
) : Biometrics {

  override fun available(): Boolean {
    val result = BiometricManager.from(activity)
      .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    // Only BIOMETRIC_SUCCESS counts. No hardware, nothing enrolled, or any other status gives
    // false.
    return result == BiometricManager.BIOMETRIC_SUCCESS
  }

  override fun prompt(
    title: Int,
    subtitle: Int,
    negative: Int,
    cipher: Cipher,
    onAuthorised: (Cipher) -> Unit,
    onCancelled: () -> Unit,
    onFailed: (CharSequence) -> Unit,
  ) {
    val info = BiometricPrompt.PromptInfo.Builder()
      .setTitle(activity.withAppName(title))
      .setSubtitle(activity.getString(subtitle))
      .setNegativeButtonText(activity.getString(negative))
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .setConfirmationRequired(false)
      .build()

    val system = BiometricPrompt(
      activity,
      mainExecutor,
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          // A success without a crypto object or cipher is reported as a failure with a fixed
          // message, never as authorised.
          val c = result.cryptoObject?.cipher
          if (c == null) onFailed(activity.getString(R.string.biometric_no_crypto_object))
          else onAuthorised(c)
        }

        override fun onAuthenticationError(code: Int, message: CharSequence) {
          // System cancellation, user cancellation and the negative button all map to onCancelled.
          // Any other error code passes the platform message to onFailed.
          if (code == BiometricPrompt.ERROR_CANCELED ||
            code == BiometricPrompt.ERROR_USER_CANCELED ||
            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
          ) onCancelled()
          else onFailed(message)
        }
      },
    )
    system.authenticate(info, BiometricPrompt.CryptoObject(cipher))
  }
}
