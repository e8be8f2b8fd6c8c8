package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import telbevan.app.signer.AccountSigner
import telbevan.app.you.YouController

@Composable
private fun DeleteAccount(
    unlockController: UnlockController,
    signer: AccountSigner,
    youController: YouController,
) {
    Text(
        stringResource(R.string.delete_title),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        stringResource(R.string.delete_body, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    val deletion = youController.deletion
    /** Back never eats a deletion in progress unless it maps to an explicit cancel. */
    BackHandler(enabled = deletion is YouController.Deletion.Failed ||
        (deletion is YouController.Deletion.Confirm && !deletion.working)) {
        youController.cancelDeletion()
    }
    when (deletion) {
        YouController.Deletion.Idle -> OutlinedButton(
            onClick = { youController.startDeletion(signer) },
            content = { Text(stringResource(R.string.delete_start)) },
        )
        YouController.Deletion.Reading -> LinearProgressIndicator(Modifier.fillMaxWidth())
        is YouController.Deletion.Failed -> {
            Text(
                stringResource(R.string.delete_failed, deletion.reason),
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(
                onClick = { youController.cancelDeletion() },
                content = { Text(stringResource(R.string.action_cancel)) },
            )
        }
        is YouController.Deletion.Confirm -> {
            val preview = deletion.preview
            // Text the user types to confirm; plain `remember`, not `rememberSaveable`.
            var typed by remember { mutableStateOf("") }
            // Listed blockers keep the confirm button below disabled.
            if (preview.blockers.isNotEmpty()) {
                Text(
                    stringResource(R.string.delete_blocked),
                    color = MaterialTheme.colorScheme.error,
                )
                preview.blockers.forEach { (table, count) ->
                    Text(stringResource(R.string.delete_blocker, table.replace('_', ' '), count))
                }
            }
            Text(stringResource(R.string.delete_type, preview.confirmText))
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
            )
            // A problem is shown inside the confirm form instead of replacing it, so a retry keeps
            // the typed text.
            deletion.problem?.let {
                Text(
                    stringResource(R.string.delete_failed, it),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (deletion.working) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only on an exact, case-sensitive match with no trimming. A stray
                // trailing space keeps it disabled.
                Button(
                    onClick = { youController.confirmDeletion(signer, typed) },
                    enabled = !deletion.working && preview.blockers.isEmpty() &&
                        typed == preview.confirmText,
                    content = { Text(stringResource(R.string.delete_confirm)) },
                )
                // Disabled while working, matching the BackHandler rule, so a request in flight
                // cannot be abandoned from here.
                TextButton(
                    onClick = { youController.cancelDeletion() },
                    enabled = !deletion.working,
                    content = { Text(stringResource(R.string.action_cancel)) },
                )
            }
        }
        YouController.Deletion.Deleted -> {
            Text(
                stringResource(R.string.delete_done, brandName()),
                style = MaterialTheme.typography.bodyMedium,
            )
            // After deletion the only action offered is removing the account from this device.
            Button(
                onClick = { unlockController.askRemoveAccount(fromSetup = false) },
                content = { Text(stringResource(R.string.welcome_remove_confirm)) },
            )
        }
    }
}
