package telbevan.app.verify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import telbevan.app.R

@Composable
@Preview(showBackground = true)
fun VerifyPreviewDefault() {
    // The preview uses the default progress with no-op callbacks.
    VerifyScreenView(
        progress = VerifyProgress.Default,
        onRetry = {},
        onCancel = {},
        onDone = {},
    )
}

@Composable
fun HandoffScreen(
    purpose: HandoffPurpose?,
    scanner: QrScanner,
    controller: VerifyController,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // With no purpose, the generic explanation is shown.
        val explanation = purpose?.let { handoffPurposeLine(it) }
            ?: stringResource(R.string.verify_handoff_generic)
        Text(text = explanation, style = MaterialTheme.typography.bodyLarge)
        // The fixed 320dp height gives the scanner a bounded area. Without it, `fillMaxSize`
        // inside this unscrolled column would take all the remaining height.
        Surface(
            modifier = Modifier.fillMaxWidth().height(320.dp),
            tonalElevation = 2.dp,
        ) {
            scanner.AttentionRoot(Modifier.fillMaxSize())
        }
        Text(
            text = stringResource(R.string.verify_handoff_help),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { controller.dismissHandoff() }) {
            Text(stringResource(R.string.verify_handoff_dismiss))
        }
    }
}

@Composable
fun VerifyReadyScreen(controller: VerifyController) {
    Page {
        // The icon is decorative; the title below carries the meaning for accessibility.
        Icon(
            imageVector = IconoirIcons.Pulse,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
        )
        Text(
            text = stringResource(R.string.verify_start_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.verify_start_body),
            style = MaterialTheme.typography.bodyLarge,
        )
        StartButton(controller)
        CancelButton(controller)
    }
}

@Composable
private fun Page(content: @Composable () -> Unit) {
    // Modifier order matters here. The safe-drawing insets sit outside the scroll container and
    // stay fixed. The 24dp padding comes after `verticalScroll`, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        content()
    }
}

@Composable
private fun handoffPurposeLine(purpose: HandoffPurpose): String {
    // A username is shown with an "@" in front. Without one, the identity is used, and without
    // either, an empty string.
    val target = purpose.targetUsername?.let { "@$it" } ?: purpose.targetIdentity ?: ""
    // This `when` has no `else`, so a new Purpose value will not compile until it gets a line
    // here. Only RECOVER and CANCEL_ROTATION put `target` into their text.
    return when (purpose.purpose) {
        Purpose.VERIFY -> stringResource(R.string.verify_handoff_for_verify)
        Purpose.RECOVER -> stringResource(R.string.verify_handoff_for_recover, target)
        Purpose.CANCEL_ROTATION -> stringResource(R.string.verify_handoff_for_cancel, target)
        Purpose.ENROLL -> stringResource(R.string.verify_handoff_for_enroll)
    }
}

@Composable
private fun StartButton(controller: VerifyController) {
    Button(
        onClick = { controller.begin() },
        modifier = Modifier.fillMaxWidth().height(64.dp),
    ) {
        Icon(IconoirIcons.Pulse, contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.verify_start_cta))
    }
}

@Composable
private fun CancelButton(controller: VerifyController) {
    TextButton(onClick = { controller.cancel() }) {
        Text(stringResource(R.string.verify_cancel))
    }
}
