package telbevan.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import telbevan.app.vault.AccountKind
import telbevan.app.you.keyNameOf

@Composable
private fun PlaceLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

/** Display name of a key, marked as used here when it is this device's key. */
@Composable
private fun keyLabel(
    key: String,
    thisKey: String,
    door: AccountKind,
    kinds: Map<String, String>,
): String {
    // keyNameOf yields a string resource id, resolved in the current locale.
    val name = stringResource(keyNameOf(key, thisKey, door, kinds))
    return if (key == thisKey) {
        // The name fills the format argument, so the marker wraps it rather than replacing it.
        stringResource(R.string.security_key_used_here, name)
    } else {
        name
    }
}
