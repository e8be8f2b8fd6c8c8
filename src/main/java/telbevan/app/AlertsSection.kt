package telbevan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import telbevan.app.ffi.SigningKey
import telbevan.app.push.PushController

/**
 * The gear panel's alerts: what [push] says of the registration, and the switch. A hardware
 * account has no key on the phone to sign the subscription, so alerts are not offered to it.
 */
@Composable
fun AlertsSection(
    notifications: NotificationPermission,
    push: PushController,
    key: SigningKey?,
    address: String,
    card: String,
    hardware: Boolean,
) {
    Text(stringResource(R.string.push_title), style = MaterialTheme.typography.titleMedium)
    if (hardware || key == null) {
        Text(stringResource(R.string.ledger_push_unavailable), style = MaterialTheme.typography.bodyMedium)
        return
    }
    // The key is handed over while the panel shows, so an endpoint the server lacks is sent.
    LaunchedEffect(key, address, card) { push.unlocked(key, address, card) }
    Text(stringResource(R.string.push_body), style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(push.state.text), style = MaterialTheme.typography.bodyMedium)
    push.distributor?.takeIf { push.state == PushController.State.ON }?.let {
        Text("${stringResource(R.string.push_distributor_label)}: $it", style = MaterialTheme.typography.bodySmall)
    }
    // A failed registration is tried again from the start.
    if (!push.enabled || push.state == PushController.State.FAILED) {
        TextButton(onClick = {
            // Alerts that may not show are no alerts: the permission is asked for on the way.
            if (!notifications.granted()) notifications.request()
            push.enable()
        }) { Text(stringResource(R.string.push_enable)) }
    }
    if (push.enabled) {
        TextButton(onClick = push::disable) { Text(stringResource(R.string.push_disable)) }
    }
}
