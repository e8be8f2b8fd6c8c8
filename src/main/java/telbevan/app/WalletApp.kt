/*
 * Picks one surface per recomposition from the controllers' state: a verification that is not
 * Idle, then an active scan, then an Unlocked screen reaching the shell, and otherwise the current
 * step of the way in. That step is drawn in a padded, scrolling box with the controller's Ledger
 * prompt, notice and busy bar beneath it, so a failure from the controller's background work shows
 * under whichever step is up.
 */
package telbevan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telbevan.app.UnlockController.Screen
import telbevan.app.identity.IdentityController
import telbevan.app.inbox.InboxController
import telbevan.app.profile.ProfileController
import telbevan.app.push.PushController
import telbevan.app.rotation.CancelController
import telbevan.app.scan.CodeScanner
import telbevan.app.verify.CameraCapture
import telbevan.app.verify.DonationSettings
import telbevan.app.verify.PendingRecovery
import telbevan.app.verify.VerifyController
import telbevan.app.verify.VerifyScreen
import telbevan.app.you.ActingController
import telbevan.app.you.YouController

/**
 * The whole app on screen: a face check or the code scanner in front when one runs, else the
 * unlocked shell, else the step of the way in that [controller] is at.
 */
@Composable
fun WalletApp(
    controller: UnlockController,
    identity: IdentityController,
    push: PushController,
    notifications: NotificationPermission,
    cancel: CancelController,
    web: WebPage,
    verify: VerifyController,
    camera: CameraCapture,
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    scanner: CodeScanner,
    placeholderNote: PlaceholderNote,
    you: YouController,
    acting: ActingController,
    inbox: InboxController,
    shell: AppShell,
) {
    WalletTheme {
        Surface(Modifier.fillMaxSize()) {
            // Read once into a local so the smart casts below to Unlocked and the hardware screens
            // work, which they cannot do on the controller's delegated property.
            val screen = controller.screen
            when {
                // Order matters: a verification that is not Idle covers the scanner and the shell,
                // so a check started from the shell holds the whole surface until it is Idle
                // again.
                verify.state != VerifyController.State.Idle -> VerifyScreen(verify, camera)
                scanner.scanning -> ScanScreen(scanner)
                // Only this branch hands an Unlocked screen on; the lock screens and every setup
                // step fall to the else branch.
                screen is Screen.Unlocked -> UnlockedShell(
                    shell, controller, screen, identity, push, notifications, cancel, web, verify,
                    pendingRecovery, donations, profile, scanner, you, acting, inbox,
                )
                else -> Box(Modifier.safeDrawingPadding()) {
                    // The first screens of each flow have nowhere to go back to inside the app.
                    BackHandler(
                        enabled = screen !is Screen.Starting && screen !is Screen.Doors &&
                            screen !is Screen.Unlock && screen !is Screen.PrivacyLocked,
                    ) { controller.back() }
                    Scrolling {
                        // The five hardware steps are drawn here; every other screen, Starting,
                        // Unlock and PrivacyLocked among them, is left to WalletScreens.
                        when (screen) {
                            Screen.HardwareIntro -> HardwareIntroScreen(controller)
                            is Screen.HardwareSearch -> HardwareSearchScreen(controller, screen)
                            is Screen.HardwarePermission -> HardwarePermissionScreen(controller, screen)
                            is Screen.HardwarePaths -> HardwarePathsScreen(controller, screen)
                            is Screen.HardwareConfirm -> HardwareConfirmScreen(controller, screen)
                            else -> WalletScreens(controller, notifications, placeholderNote, scanner::start)
                        }
                        // Set only while a Ledger waits for the person; the controller clears it
                        // once a device opens and on any Ledger failure.
                        controller.prompt?.let { LedgerPromptText(it) }
                        // A notice lasts until the controller's next task begins, and it is drawn
                        // in the error colour even when it reports success, such as biometric
                        // unlock turned on.
                        controller.notice?.let { Text(named(it.text), color = MaterialTheme.colorScheme.error) }
                        // busy is set when a task is queued for the vault thread and cleared once
                        // its result is back on the main thread.
                        if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
