package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telbevan.app.identity.IdentityController
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.inbox.InboxController
import telbevan.app.platform.AppRoutes
import telbevan.app.platform.PlatformView
import telbevan.app.platform.SessionAgreement
import telbevan.app.profile.ProfileController
import telbevan.app.push.PushController
import telbevan.app.rotation.CancelController
import telbevan.app.scan.CodeScanner
import telbevan.app.verify.DonationSettings
import telbevan.app.verify.PendingRecovery
import telbevan.app.verify.VerifyController
import telbevan.app.you.ActingController
import telbevan.app.you.Load
import telbevan.app.you.YouController
import kotlinx.coroutines.delay

/**
 * The app's shell state: which tab is showing and which in-app overlays are open.
 */
class AppShell {
    enum class Tab { MAP, JURY, YOU }

    var tab by mutableStateOf(Tab.MAP)

    /** True when notifications occupy the screen rather than a tab. */
    var inbox by mutableStateOf(false)

    /** The native gear panel over the You tab. */
    var gear by mutableStateOf(false)

    /** True while the You tab shows its web surface rather than the native root. */
    var youWeb by mutableStateOf(false)

    /** A path waiting to be opened, or null when there is none. */
    var pendingPath: String? by mutableStateOf(null)

    /** Opens a path; by default it is only recorded as [pendingPath]. */
    var openPath: (String) -> Unit = { pendingPath = it }

    fun show(surface: AppRoutes.Surface) {
        inbox = false
        gear = false
        tab = when (surface) {
            AppRoutes.Surface.MAP -> Tab.MAP
            AppRoutes.Surface.JURY -> Tab.JURY
            AppRoutes.Surface.YOU -> Tab.YOU
        }
    }

    /**
     * Shows the You tab with every overlay closed.
     */
    fun showYou() {
        inbox = false
        gear = false
        // A fresh You tab starts on the native root rather than the web surface.
        youWeb = false
        tab = Tab.YOU
    }

    companion object {
        /**
         * The tab to land on the moment a locked vault unlocks.
         *
         * A pending rotation lands on You; otherwise the tab already showing is kept.
         */
        fun tabOnUnlock(current: Tab, rotationPending: Boolean): Tab =
            if (rotationPending) Tab.YOU else current
    }
}

/**
 * Counts above this show as "99+", so 150 unread reads "99+" on the badge. The bell's description
 * still carries the exact count.
 */
private const val MAX_BADGE = 99

/** The app once unlocked: the top bar, the inbox, the gear or the current tab's surface,
 *  and the bottom tabs. */
@Composable
fun UnlockedShell(
    shell: AppShell,
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    identity: IdentityController,
    push: PushController,
    notifications: NotificationPermission,
    cancel: CancelController,
    web: WebPage,
    verify: VerifyController,
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    scanner: CodeScanner,
    you: YouController,
    acting: ActingController,
    inbox: InboxController,
) {
    val signer = controller.signer
    // A failed identity state still lends its snapshot if it has one. Any other state leaves the
    // snapshot null, and identityAddress with it.
    val snapshot = (identity.state as? IdentityController.State.Ready)?.snapshot
        ?: (identity.state as? IdentityController.State.Failed)?.snapshot
    val identityAddress = snapshot?.identityAddress

    // A new unlocked address reloads the acting list and the You data. Without a signer nothing is
    // loaded.
    LaunchedEffect(screen.address) {
        // The card is read at once, whatever the tab: its pending rotation picks the tab below.
        identity.refresh(screen.address)
        signer?.let { s ->
            acting.load(s)
            you.load(s)
        }
    }

    // The bell's count stays fresh while the app is open: it is refreshed once a minute.
    // No badge means zero (or not yet known).
    LaunchedEffect(screen.address) {
        // Without a signer there is no polling. The loop ends only when the effect is cancelled: a
        // new address, or the shell leaving composition.
        val s = signer ?: return@LaunchedEffect
        while (true) {
            inbox.refreshCount(s)
            delay(60_000L)
        }
    }

    // Mid-rotation, the tab the app opens on may change to You.
    val pending = snapshot?.pendingRotation != null
    // The rotation flag is a key too, so a rotation that starts while the app is open also moves
    // to You. showYou runs only when the tab is not already You.
    LaunchedEffect(screen.address, pending) {
        if (AppShell.tabOnUnlock(shell.tab, pending) == AppShell.Tab.YOU &&
            shell.tab != AppShell.Tab.YOU
        ) {
            shell.showYou()
        }
    }

    // A path waiting in the shell state is opened here. Taking the path clears it, so the
    // route fires once however often the shell recomposes.
    LaunchedEffect(shell.pendingPath) {
        shell.pendingPath?.let {
            // Clearing the path changes this effect's key, so the effect relaunches once, finds
            // null and does nothing.
            shell.pendingPath = null
            shell.openPath(it)
        }
    }

    ShellBack(shell, web, acting)

    Column(Modifier.safeDrawingPadding().fillMaxSize()) {
        TopBar(shell, acting, inbox, you)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters here. The inbox covers everything, and the gear shows only on the You
            // tab, so a gear flag left set elsewhere shows nothing.
            when {
                shell.inbox -> Scrolling {
                    InboxScreen(inbox, signer, shell.openPath) { shell.inbox = false }
                }
                shell.gear && shell.tab == AppShell.Tab.YOU -> Scrolling {
                    GearScreen(controller, screen, push, notifications, scanner, identityAddress, you) { shell.gear = false }
                }
                else -> when (shell.tab) {
                    AppShell.Tab.MAP ->
                        WebSurface(web.view(AppRoutes.Surface.MAP), screen, snapshot, web)
                    AppShell.Tab.JURY ->
                        WebSurface(web.view(AppRoutes.Surface.JURY), screen, snapshot, web)
                    AppShell.Tab.YOU -> {
                        val actedGroup = acting.acting
                        // An acted group, or a request for the web You, shows the web surface.
                        if (actedGroup != null || shell.youWeb) {
                            val view = web.view(AppRoutes.Surface.YOU)
                            // A fresh group opens its page; a page already inside that group
                            // is kept.
                            LaunchedEffect(actedGroup) {
                                // The effect reruns only when the acted group changes. Leaving a
                                // group leaves whatever page is loaded.
                                if (actedGroup != null &&
                                    view.currentPath?.startsWith("/group/$actedGroup") != true
                                ) view.load("/group/$actedGroup")
                            }
                            Column(Modifier.fillMaxSize()) {
                                // The way back to the native You is offered only for the requested
                                // web You. An acted group is left through the acting menu.
                                if (actedGroup == null) {
                                    TextButton(
                                        onClick = { shell.youWeb = false },
                                        modifier = Modifier.padding(horizontal = 8.dp),
                                    ) { Text(stringResource(R.string.you_back_to_native)) }
                                }
                                WebSurface(view, screen, snapshot, web, Modifier.weight(1f))
                            }
                        } else Scrolling {
                            YouTab(
                                shell,
                                controller,
                                screen,
                                identity,
                                cancel,
                                verify,
                                pendingRecovery,
                                donations,
                                profile,
                                you,
                                acting,
                            )
                        }
                    }
                }
            }
        }
        controller.notice?.let {
            Text(
                named(it.text),
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The progress bar sits between the notice and the tabs, so the tabs never move when it
        // appears.
        if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        BottomTabs(shell)
    }
}

/** Back inside the shell: [BackRouting] picks one step from the open tab, the inbox, the
 *  gear and the page in front; leaving moves the app to the background. */
@Composable
private fun ShellBack(shell: AppShell, page: WebPage, acting: ActingController) {
    val activity = LocalActivity.current
    BackHandler {
        // The acted group is read when back is pressed, not when the handler was composed, so it
        // is always the current one.
        val actedGroup = acting.acting
        // Only a web surface in front has a page to step back on; the native You has none.
        val surface = when (shell.tab) {
            AppShell.Tab.MAP -> AppRoutes.Surface.MAP
            AppShell.Tab.JURY -> AppRoutes.Surface.JURY
            AppShell.Tab.YOU ->
                if (actedGroup != null || shell.youWeb) AppRoutes.Surface.YOU else null
        }
        val view = surface?.let { page.view(it) }
        // The native You has no page in front, so BackRouting decides from the shell state alone.
        val front = view?.let { BackRouting.Page(it.canGoBackNow, it.currentPath) }
        when (BackRouting.shell(shell.tab, shell.inbox, shell.gear, shell.youWeb, actedGroup, front)) {
            BackRouting.Step.CloseInbox -> shell.inbox = false
            BackRouting.Step.CloseGear -> shell.gear = false
            BackRouting.Step.PageBack -> view?.goBack()
            // An acted group's You page goes home to the group's own home.
            BackRouting.Step.PageHome -> if (actedGroup != null && surface == AppRoutes.Surface.YOU) {
                view?.goHome(BackRouting.homeOf(actedGroup))
            } else view?.goHome()
            BackRouting.Step.NativeYou -> shell.youWeb = false
            BackRouting.Step.ShowMap -> shell.show(AppRoutes.Surface.MAP)
            // The task goes to the background instead of finishing, so the unlocked state
            // survives. With no activity, this step does nothing.
            BackRouting.Step.Leave -> activity?.moveTaskToBack(true)
        }
    }
}

/** One scroll owner for the text-heavy screens a phone can outgrow. */
@Composable
fun Scrolling(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
) { content() }

@Composable
private fun BottomTabs(shell: AppShell) {
    val tabs = listOf(
        AppShell.Tab.MAP to R.string.tab_map,
        AppShell.Tab.JURY to R.string.tab_jury,
        AppShell.Tab.YOU to R.string.tab_you,
    )
    // The selected index is the enum's ordinal, so AppShell.Tab must stay in the same order as
    // this list: MAP, JURY, YOU.
    TabRow(selectedTabIndex = shell.tab.ordinal) {
        tabs.forEach { (tab, label) ->
            Tab(
                selected = shell.tab == tab && !shell.inbox,
                onClick = {
                    shell.inbox = false
                    // Tapping the tab you stand on keeps the gear open; another tab closes it.
                    if (tab != shell.tab) shell.gear = false
                    shell.tab = tab
                },
                text = { Text(stringResource(label)) },
            )
        }
    }
}

/** The acting switch and the inbox bell, side by side. */
@Composable
private fun TopBar(shell: AppShell, acting: ActingController, inbox: InboxController, you: YouController) = Surface(
    Modifier.fillMaxWidth(),
    tonalElevation = 2.dp,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        var menu by remember { mutableStateOf(false) }
        Box {
            // The button names whose tabs are open: yourself, or the acted group.
            val own = (you.profile as? Load.Ready)?.value?.username
            val me = own?.let { stringResource(R.string.acting_self_handle, it) } ?: stringResource(R.string.acting_self)
            val current = when {
                acting.acting == null -> me
                else -> acting.actingName() ?: stringResource(R.string.acting_unnamed_group)
            }
            TextButton(onClick = { menu = true }) {
                Text(
                    stringResource(R.string.acting_as, current),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { Text(me) },
                    onClick = {
                        menu = false
                        acting.set(null)
                    },
                )
                // Only a list that has been read is shown; otherwise no groups are listed.
                val mine = (acting.groups as? Load.Ready)?.value ?: emptyList()
                mine.forEach { group ->
                    DropdownMenuItem(
                        text = { Text(group.name ?: stringResource(R.string.acting_unnamed_group)) },
                        onClick = {
                            menu = false
                            acting.set(group.address)
                            shell.showYou()
                        },
                    )
                }
                when (acting.groups) {
                    // A list that could not be read says so instead of looking empty.
                    Load.NeedsPass -> DropdownMenuItem(
                        text = { Text(stringResource(R.string.acting_groups_need_pass)) },
                        onClick = { menu = false },
                        enabled = false,
                    )
                    is Load.Failed -> DropdownMenuItem(
                        text = { Text(stringResource(R.string.acting_groups_failed)) },
                        onClick = { menu = false },
                        enabled = false,
                    )
                    else -> Unit
                }
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.acting_new_group)) },
                    onClick = {
                        menu = false
                        shell.openPath("/group/new")
                    },
                )
            }
        }
        IconButton(onClick = { shell.inbox = !shell.inbox }) {
            // An unknown count is treated as zero: no badge and the plain description.
            val unread = inbox.unread ?: 0
            val desc = when {
                unread > 0 -> pluralStringResource(R.plurals.inbox_bell_unread, unread, unread)
                else -> stringResource(R.string.inbox_bell)
            }
            BadgedBox(
                badge = {
                    if (unread > 0) Badge {
                        Text(if (unread > MAX_BADGE) "$MAX_BADGE+" else unread.toString())
                    }
                },
            ) {
                Icon(painterResource(R.drawable.ic_bell), contentDescription = desc)
            }
        }
    }
}

@Composable
private fun WebSurface(
    view: PlatformView,
    unlocked: UnlockController.Screen.Unlocked,
    snapshot: IdentitySnapshot?,
    page: WebPage,
    modifier: Modifier = Modifier,
) {
    // The web surface learns whether the unlocked address, the identity address and the provider's
    // session agree. A missing snapshot is passed as not known.
    val agreement = SessionAgreement.compare(
        unlocked.address,
        snapshot?.identityAddress,
        snapshot != null,
        view.provider.session,
    )
    // fillMaxSize comes after the caller's modifier, so a weight given by the caller still
    // applies.
    WebTab(view, view.provider, agreement, page.origin.host, modifier.fillMaxSize())
}
