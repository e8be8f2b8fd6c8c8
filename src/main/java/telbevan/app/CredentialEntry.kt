package telbevan.app

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged

/** The activity's [BriefAbsence], for the fields that report credential entry to it. */
val LocalBriefAbsence: ProvidableCompositionLocal<BriefAbsence?> = staticCompositionLocalOf { null }

/**
 * Marks a field where a credential is typed: while it has focus, and briefly after, leaving the app
 * (a password manager, a pasted code) is a brief absence and does not lock.
 */
fun Modifier.credentialEntry(): Modifier = composed {
    val absence = LocalBriefAbsence.current
    val source = remember { Any() }
    // A field removed while focused must not count as focused forever.
    DisposableEffect(absence) { onDispose { absence?.credentialFocus(source, false) } }
    onFocusChanged { absence?.credentialFocus(source, it.isFocused) }
}
