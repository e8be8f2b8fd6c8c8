/*
 * Each composable here shows one localized string resource. Most render it as Text, and one
 * renders a drawable Icon. The RowScope receiver on the Text helpers uses no RowScope members. It
 * only limits where they can be called, such as inside a Button's content lambda.
 */
package telbevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

@Composable
internal fun GearIcon() {
  // The gear_title string is passed as the icon's content description, so accessibility services
  // read it aloud.
  Icon(painterResource(R.drawable.ic_gear), stringResource(R.string.gear_title))
}

@Composable
internal fun RowScope.VerifyGetButtonText() {
  Text(stringResource(R.string.verify_get_button))
}

@Composable
internal fun RowScope.VerifyAgainButtonText() {
  Text(stringResource(R.string.verify_again_button))
}

@Composable
internal fun RowScope.YouEditText() {
  Text(stringResource(R.string.you_edit))
}

@Composable
internal fun RowScope.SecurityAppRevokeText() {
  Text(stringResource(R.string.security_app_revoke))
}

@Composable
internal fun RowScope.SecurityDonationsLedgerText() {
  Text(stringResource(R.string.security_donations_ledger))
}

@Composable
internal fun RowScope.DeleteStartText() {
  Text(stringResource(R.string.delete_start))
}

@Composable
internal fun RowScope.WebDismissText() {
  Text(stringResource(R.string.web_dismiss))
}

@Composable
internal fun RowScope.DeleteConfirmText() {
  Text(stringResource(R.string.delete_confirm))
}

@Composable
internal fun RowScope.ReviewCancelText() {
  Text(stringResource(R.string.review_cancel))
}

@Composable
internal fun RowScope.RemoveAccountButtonText() {
  Text(stringResource(R.string.remove_account_button))
}

@Composable
internal fun RowScope.ActivityShowText() {
  Text(stringResource(R.string.activity_show))
}

@Composable
internal fun RowScope.ProfileHardwareButtonText() {
  Text(stringResource(R.string.profile_hardware_button))
}

@Composable
internal fun RowScope.ProfileRetryText() {
  Text(stringResource(R.string.profile_retry))
}

@Composable
internal fun RowScope.BackButtonText() {
  Text(stringResource(R.string.back_button))
}

@Composable
internal fun RowScope.UnlockedLockButtonText() {
  Text(stringResource(R.string.unlocked_lock_button))
}

@Composable
internal fun RowScope.ScanButtonText() {
  Text(stringResource(R.string.scan_button))
}

@Composable
internal fun RowScope.RemoveAccountDialogButtonText() {
  // This uses the same remove_account_button resource as RemoveAccountButtonText, so editing that
  // string changes both labels.
  Text(stringResource(R.string.remove_account_button))
}

@Composable
internal fun RowScope.ReplaceAccountButtonText() {
  // This is the last of the row labels and has no styling of its own.
  Text(stringResource(R.string.replace_account_button))
}
