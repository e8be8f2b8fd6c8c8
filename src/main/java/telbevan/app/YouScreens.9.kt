package telbevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import telbevan.app.scan.CodeScanner
import telbevan.app.you.YouController
import telbevan.app.push.PushController

/**
 * Every action button is disabled while controller.busy is set.
 */
@Composable
fun GearScreen(
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    push: PushController,
    notifications: NotificationPermission,
    scanner: CodeScanner,
    card: String?,
    you: YouController,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.gear_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { Text(stringResource(R.string.close)) }
    }
    Text(stringResource(R.string.unlocked_key_title), style = MaterialTheme.typography.titleMedium)
    Text(
        text = stringResource(
            if (screen.hardware) R.string.ledger_unlocked_key_body
            else R.string.unlocked_key_body,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = screen.address,
        style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
    )
    // Hardware keys get the privacy-lock setting in place of the lock button and biometric
    // setting.
    if (screen.hardware) {
        PrivacyLockSetting(controller, screen.privacyLock)
    } else {
        Button(
            onClick = { controller.lock() },
            enabled = !controller.busy,
        ) { Text(stringResource(R.string.lock)) }
        HorizontalDivider()
        BiometricSetting(controller, screen.biometricEnabled)
    }
    HorizontalDivider()
    // Alerts are offered only when a card is present.
    if (card != null) {
        AlertsSection(notifications, push, controller.signingKey, screen.address, card, screen.hardware)
        HorizontalDivider()
    }
    TextButton(
        onClick = scanner::start,
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.log_in_device)) }
    HorizontalDivider()
    // Remove account
    Text(stringResource(R.string.remove_account_section), style = MaterialTheme.typography.titleMedium)
    // The flag is false here and true on the next button, which is labelled for all devices.
    TextButton(
        onClick = { controller.askRemoveAccount(false) },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.remove_account)) }
    TextButton(
        onClick = { controller.askRemoveAccount(true) },
        enabled = !controller.busy,
    ) { Text(stringResource(R.string.remove_account_all_devices)) }
    // Copying the property into a local val lets the null check below smart-cast it, so
    // DeleteAccount receives a non-null signer.
    val signer = controller.signer
    // Account deletion needs both a card and a signer; either one being null hides it.
    if (card != null && signer != null) {
        HorizontalDivider()
        DeleteAccount(controller, signer, you)
    }
    HorizontalDivider()
    Text(
        text = stringResource(R.string.gear_version, "0.1.28"),
        style = MaterialTheme.typography.bodySmall,
    )
}
