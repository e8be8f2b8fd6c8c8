package telbevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.rotation.CancelController
import telbevan.app.signer.TransactionSigner
import telbevan.app.verify.VerifyController

@Composable
private fun AlertStrip(
    snapshot: IdentitySnapshot,
    card: String,
    cancel: CancelController,
    controller: UnlockController,
    hardware: Boolean,
    verify: VerifyController,
) {
    // Read once so the null check and the click handler use the same signer.
    val signer = controller.signer
    snapshot.pendingRotation?.let { pendingRotation ->
        val onCheck = remember(verify, cancel) {
            { identity: String ->
                verify.offerCancelCheck(identity) { token -> cancel.checked(identity, token) }
                // Ending with Unit keeps onCheck's type independent of offerCancelCheck's result.
                Unit
            }
        }
        RotationAlert(
            pendingRotation,
            snapshot,
            cancel,
            signer as TransactionSigner?,
            hardware,
            onCheck,
        )
    }
    // Drop stale client state once the rotation has settled; skip while a
    // check is in flight.
    val pending = snapshot.pendingRotation
    // Keyed on pending, so this reruns only when the pending rotation changes.
    LaunchedEffect(pending) {
        if (pending == null && !cancel.busy) cancel.clear()
    }
    val record = snapshot.verification
    // Renewal is offered when there is no record, or when an invalid record still marks a unique
    // human; a valid record hides the strip.
    val needsRenewal = record == null || (!record.valid && record.uniqueHuman)
    // Without a validity window nothing is shown, and the non-null signer checked here is what
    // onClick passes to offerRenewal.
    if (snapshot.verificationValiditySeconds != null && needsRenewal && signer != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(verifiedLine(snapshot), style = MaterialTheme.typography.titleSmall)
                OutlinedButton(
                    onClick = { verify.offerRenewal(signer, card) },
                ) { Text("Renew with World ID") }
            }
        }
    }
}
