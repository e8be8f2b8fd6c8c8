/*
 * Renders the inbox screen with Compose: an effect keyed on the signer's address asks the
 * controller to open the inbox, and the controller's list state then chooses between entry rows
 * and a load note. InboxScreen reads inbox.list and inbox.nextOffset and calls open or more on the
 * controller. Clicking a row calls onBack before onOpen with the item's href. InboxRow draws one
 * entry, using error container colours for pinned items and a heavier title style for unread ones.
 */
package telbevan.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import telbevan.app.inbox.InboxController
import telbevan.app.inbox.InboxItem
import telbevan.app.push.PushKinds
import telbevan.app.signer.TextSigner
import telbevan.app.you.Load

/**
 * Inbox screen: a header with a back button, then the inbox entries once loaded.
 * While not ready it shows a load note with a retry; once a page is shown it can
 * page further ("Load more") while the controller has a next offset.
 */
@Composable
fun InboxScreen(
    inbox: InboxController,
    signer: TextSigner?,
    onOpen: (path: String) -> Unit,
    onBack: () -> Unit,
) {
    // The key is the address, so the inbox opens again only when a different signer appears; while
    // the signer is null nothing is loaded.
    LaunchedEffect(signer?.address) { signer?.let { inbox.open(it) } }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.inbox_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { inboxBackLabel() }
    }
    when (val s = inbox.list) {
        is Load.Ready -> {
            if (s.value.isEmpty()) Text(stringResource(R.string.inbox_empty), style = MaterialTheme.typography.bodyMedium)
            s.value.forEach { item ->
                val open = remember(onOpen, onBack, item) { { onBack(); onOpen(item.href) } }
                InboxRow(item, open)
                HorizontalDivider()
            }
            // Only offer "next page" while the controller has a next offset.
            if (inbox.nextOffset >= 0 && signer != null) {
                // Remembered per controller and signer, so the handler is rebuilt only when one of
                // them changes.
                val more = remember(inbox, signer) { { inbox.more(signer) } }
                TextButton(onClick = more) { inboxMoreLabel() }
            }
        }
        else -> {
            // Every state other than Ready lands here; retry passes true to open and does nothing
            // while there is no signer.
            val retry = remember(signer, inbox) { { if (signer != null) inbox.open(signer, true) } }
            LoadNote(s, retry)
        }
    }
}

@Composable
private fun InboxRow(item: InboxItem, onClick: () -> Unit) {
    // Any non-null pinnedUntil picks the error container colours; the value itself is never
    // compared here.
    val surface = if (item.pinnedUntil != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface
    val onSurface = if (item.pinnedUntil != null) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface
    Surface(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick),
        color = surface, contentColor = onSurface,
    ) {
        Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title comes from the item's kind, not from the item's own text.
            val title = stringResource(PushKinds.title(item.kind))
            Text(
                title,
                style = if (item.read) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleSmall,
            )
            // A null or blank actor label is skipped instead of leaving an empty line.
            item.actorLabel?.takeIf(String::isNotBlank)?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            item.excerpt?.takeIf(String::isNotBlank)?.let {
                // Excerpts are capped at two lines; blank ones are skipped like the actor label.
                Text(it, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
