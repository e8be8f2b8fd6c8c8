package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds label content that captures no state, so each lambda is built once and the same instance
 * is reused on every composition instead of being reallocated. The text comes from stringResource
 * at composition time, so a locale or configuration change shows the new string without touching
 * these values.
 */
internal object ComposableSingletonsWalletScreensKt {
  internal val lambdaNeg639123719: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.scan_button))
  }

  internal val lambda1634782645: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_create_button))
  }

  internal val lambda2096659756: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_log_in_button))
  }

  internal val lambdaNeg1159577376: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_telbevan_login_button))
  }

  internal val lambdaNeg1594876222: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recover_door_button))
  }

  internal val lambda2133226057: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_seed_phrase_button))
  }

  internal val lambdaNeg63007835: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.doors_hardware_button))
  }

  /**
   * Several entries render back_button. They are separate instances with identical output, so
   * editing that resource updates all of them together.
   */
  internal val lambda556701555: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambda360417762: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambdaNeg1995304378: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.username_continue_button))
  }

  internal val lambdaNeg932546719: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_seed_button))
  }

  internal val lambdaNeg1469614404: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_ledger_button))
  }

  internal val lambda510050698: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambdaNeg2082114956: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_ready_button))
  }

  internal val lambdaNeg522931135: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.create_ready_cancel))
  }

  internal val lambda54807348: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.remove_account_confirm))
  }

  internal val lambda1613991169: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.remove_account_keep))
  }

  /**
   * Unlike the button labels, this entry has no RowScope receiver, and neither do the password and
   * import labels. That type fits slots taking a plain composable; it cannot go into a Button
   * content slot, which expects RowScope.
   */
  internal val lambda1564616332: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.sign_in_username_label))
  }

  internal val lambda1818001411: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.sign_in_password_label))
  }

  internal val lambdaNeg1779195678: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.sign_in_button))
  }

  internal val lambda1947837295: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambdaNeg554188553: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.phrase_continue_button))
  }

  internal val lambda749720330: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.phrase_start_over_button))
  }

  internal val lambda384514020: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.import_label))
  }

  internal val lambda704766286: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_button))
  }

  internal val lambdaNeg1873922079: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambda2102214705: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_create_button))
  }

  internal val lambda793720446: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_key_only_button))
  }

  internal val lambdaNeg69041990: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_continue_button))
  }

  internal val lambda1116368684: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambda852216596: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.set_up_button))
  }

  internal val lambda1537453052: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.back_button))
  }

  internal val lambdaNeg1594174561: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlock_button))
  }

  internal val lambdaNeg448070978: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlock_use_biometric))
  }

  /**
   * This is the only entry with a format argument. privacy_locked_button must carry one
   * placeholder for appName(), which is evaluated every time this lambda composes rather than once
   * when the object loads.
   */
  internal val lambda1835273645: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.privacy_locked_button, appName()))
  }

  internal val lambda302487894: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.privacy_continue_button))
  }

  internal val lambdaNeg412272360: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.rotation_notifications_button))
  }

  internal val lambda1373739756: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlocked_biometric_off_button))
  }

  internal val lambda1647769831: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.unlocked_biometric_on_button))
  }
}
