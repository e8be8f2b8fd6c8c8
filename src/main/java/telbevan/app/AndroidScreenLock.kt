/*
 * Checks for and runs an unlock prompt that accepts either a strong biometric or the device PIN,
 * pattern or password, with no crypto object involved. availability() turns the BiometricManager
 * status for the shared authenticator set into one of three states. prompt() builds the prompt
 * settings from that same set and creates a BiometricPrompt whose callbacks run on the given
 * executor. It then reports success, cancellation or failure.
 */
package telbevan.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * Screen lock prompt that accepts a strong biometric or the device credential
 * (PIN, pattern or password).
 */
internal class AndroidScreenLock(
  private val activity: FragmentActivity,
  private val mainExecutor: Executor,
) : ScreenLock {

  override fun availability(): ScreenLock.Availability = when (
    BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS)
  ) {
    // Every status other than success or none-enrolled, such as missing or busy hardware, counts
    // as UNAVAILABLE.
    BiometricManager.BIOMETRIC_SUCCESS -> ScreenLock.Availability.AVAILABLE
    // Nothing is enrolled that satisfies the allowed authenticators.
    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> ScreenLock.Availability.NONE_SET
    else -> ScreenLock.Availability.UNAVAILABLE
  }

  override fun prompt(
    title: Int,
    subtitle: Int,
    onPassed: () -> Unit,
    onCancelled: () -> Unit,
    onFailed: (CharSequence) -> Unit,
  ) {
    // No negative button text is set. With DEVICE_CREDENTIAL allowed, the builder accepts that,
    // because the credential option takes the place of the negative button.
    val info = BiometricPrompt.PromptInfo.Builder()
      .setTitle(activity.withAppName(title))
      .setSubtitle(activity.getString(subtitle))
      .setAllowedAuthenticators(AUTHENTICATORS)
      // Allow passive biometrics to pass without an explicit Confirm tap.
      .setConfirmationRequired(false)
      .build()

    val system = BiometricPrompt(
      activity,
      mainExecutor,
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          onPassed()
        }

        override fun onAuthenticationError(code: Int, message: CharSequence) {
          // No negative button is shown, so only system and user cancellation map to onCancelled.
          // Every other error goes to onFailed with its message.
          if (code == BiometricPrompt.ERROR_CANCELED ||
            code == BiometricPrompt.ERROR_USER_CANCELED
          ) onCancelled()
          else onFailed(message)
        }
      },
    )
    // No CryptoObject is passed, so success only proves the user unlocked. No key is released.
    system.authenticate(info)
  }

  private companion object {
    /**
     * The same flag set is used for both the availability check and the prompt. That way, a result
     * of AVAILABLE matches what the prompt will accept.
     */
    const val AUTHENTICATORS =
      BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
  }
}
