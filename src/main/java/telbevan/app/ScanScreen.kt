/*
 * Shows the code scanner full screen: a title and body, then either a camera preview tied to the
 * scanner or a notice that the camera may not be used, any problem the scanner reports, and a way
 * back. The preview view is bound to the scanner with the current lifecycle owner when it is
 * created and unbound when it is released.
 */
package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import telbevan.app.scan.CodeScanner

/** The scanner in front: the camera while it may be used, what went wrong, and the way back. */
@Composable
fun ScanScreen(scanner: CodeScanner) {
    // System back and the button below both end the scan through cancel.
    BackHandler(onBack = scanner::cancel)
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.scan_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.scan_body), style = MaterialTheme.typography.bodyLarge)
        // Read during composition; when it turns false the preview leaves the screen, and its
        // release unbinds the scanner.
        if (scanner.cameraAllowed) {
            val owner = LocalLifecycleOwner.current
            // factory runs once for each new view, binding it with the lifecycle owner taken at
            // that composition.
            AndroidView(
                factory = { context -> PreviewView(context).also { scanner.bind(it, owner) } },
                modifier = Modifier.fillMaxWidth().height(320.dp),
                onRelease = { scanner.unbind() },
            )
            Text(stringResource(R.string.scan_instructions), style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(stringResource(R.string.scan_no_camera), color = MaterialTheme.colorScheme.error)
        }
        // problem holds a string resource id; nothing shows while it is null.
        scanner.problem?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = scanner::cancel) { Text(stringResource(R.string.back_button)) }
    }
}
