/*
 * Holds ready-made Compose content lambdas for the wallet screens. Each one draws a single Text
 * with a localized string. Most have a RowScope receiver, so they fit slots typed RowScope.() ->
 * Unit, such as the content slot of Material3 buttons. Three have no receiver and fit plain
 * composable slots, such as field labels. None of them hold state. The string is looked up with
 * stringResource each time the lambda is composed, so a change of configuration or locale shows up
 * on the next recomposition.
 */
package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A Kotlin object is created once, so each val below is one lambda instance that every caller
 * shares for the life of the process. Callers pass these as slot arguments; they do not call them
 * directly.
 */
internal object WalletScreensLabels {
  /**
   * RowScope is used only as the receiver type here, and the body never touches it. The label
   * still cannot be passed to a slot that expects a plain () -> Unit.
   */
  internal val scanButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.scan_button))
  }

  internal val doorsCreateButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_create_button))
  }

  internal val doorsLogInButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_log_in_button))
  }

  internal val doorsTelbevanLoginButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_telbevan_login_button))
  }

  internal val recoverDoorButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recover_door_button))
  }

  internal val doorsSeedPhraseButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_seed_phrase_button))
  }

  internal val doorsHardwareButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_hardware_button))
  }

  /**
   * This and the other back-button vals all read R.string.back_button, so editing that one
   * resource changes every back label at once. To give a single screen different text, its val
   * must point at a new resource.
   */
  internal val backButtonLogIn: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val backButtonUsername: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val usernameContinueButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.username_continue_button))
  }

  internal val createSeedButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_seed_button))
  }

  internal val createLedgerButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_ledger_button))
  }

  internal val backButtonCreate: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val createReadyButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_ready_button))
  }

  internal val createReadyCancel: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_ready_cancel))
  }

  internal val removeAccountConfirm: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.remove_account_confirm))
  }

  internal val removeAccountKeep: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.remove_account_keep))
  }

  /**
   * There is no RowScope receiver here, unlike the button labels, so this label and the other
   * receiver-less ones go into plain composable slots. They cannot be swapped for a button-content
   * lambda without a type error.
   */
  internal val signInUsernameLabel: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.sign_in_username_label))
  }

  internal val signInPasswordLabel: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.sign_in_password_label))
  }

  internal val signInButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.sign_in_button))
  }

  internal val backButtonSignIn: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val phraseContinueButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.phrase_continue_button))
  }

  internal val phraseStartOverButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.phrase_start_over_button))
  }

  /**
   * Like the sign-in labels, this one has no receiver. It is the only import-flow entry that is
   * not button content.
   */
  internal val importLabel: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.import_label))
  }

  internal val importButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_button))
  }

  internal val backButtonImport: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val importCreateButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_create_button))
  }

  internal val importKeyOnlyButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_key_only_button))
  }

  internal val importContinueButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_continue_button))
  }

  internal val backButtonImportFound: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val setUpButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.set_up_button))
  }

  internal val backButtonSetUp: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val unlockButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlock_button))
  }

  internal val unlockUseBiometric: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlock_use_biometric))
  }

  /**
   * The only entry that passes a format argument. The resource must declare exactly one
   * placeholder for appName()'s result. appName() runs inside this composable on every
   * composition, so it must be callable from composition.
   */
  internal val privacyLockedButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.privacy_locked_button, appName()))
  }

  internal val privacyContinueButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.privacy_continue_button))
  }

  internal val rotationNotificationsButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.rotation_notifications_button))
  }

  /**
   * This and the next val are a pair. The caller chooses which one to show, based on whatever
   * biometric state it tracks; neither lambda reads that state itself.
   */
  internal val unlockedBiometricOffButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlocked_biometric_off_button))
  }

  internal val unlockedBiometricOnButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlocked_biometric_on_button))
  }
}
