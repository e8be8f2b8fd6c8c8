/*
 * Renders the screens shown before the wallet is unlocked, choosing one composable from the
 * controller's current screen and passing it that screen's data. Each button calls back into
 * UnlockController, which then moves the flow on by changing its screen. Form input such as
 * passwords, PINs, the recovery phrase and the account index is held in rememberSaveable state
 * local to each screen, and is handed to the controller only when a button is pressed. Many
 * actions are disabled while controller.busy is true, so a second tap cannot start another call
 * before the first one finishes. BiometricSetting and PrivacyLockSetting are public toggles that
 * work with the same controller.
 */
package telbevan.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import telbevan.app.UnlockController.Screen
import telbevan.app.vault.AccountKind
import telbevan.app.verify.VerifyController.Companion.MIN_PASSWORD
import telbevan.app.vault.Vault

/**
 * The screens shown before the wallet is unlocked, one per [UnlockController.Screen] that is not
 * the unlocked shell or a hardware step. [onScan] opens the code scanner, which takes the check
 * a browser hands over, a card recovery's included.
 */
@Composable
fun WalletScreens(
    controller: UnlockController,
    notifications: NotificationPermission,
    placeholderNote: PlaceholderNote,
    onScan: () -> Unit,
) {
    // The subject is bound to screen so that each is-branch gets the smart-cast Screen subtype
    // with its fields; any screen not listed here falls to the else branch and renders nothing
    // from this composable.
    when (val screen = controller.screen) {
        Screen.Doors -> DoorsScreen(controller, placeholderNote, onScan)
        Screen.LogIn -> LogInScreen(controller, onScan)
        Screen.Create -> CreateScreen(controller)
        is Screen.Phrase -> PhraseScreen(controller, screen)
        is Screen.SignIn -> SignInScreen(controller, screen)
        Screen.Import -> ImportScreen(controller)
        is Screen.ImportFound -> ImportFoundScreen(controller, screen)
        is Screen.SetUp -> SetUpScreen(controller, screen, notifications)
        is Screen.CreateReady -> CreateReadyScreen(controller, screen, notifications)
        is Screen.Unlock -> UnlockScreen(controller, screen)
        is Screen.PrivacyLocked -> PrivacyLockedScreen(controller, screen)
        is Screen.RemoveAccount -> RemoveAccountScreen(controller, screen)
        else -> {}
    }
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.headlineSmall)

@Composable
private fun Body(text: String) = Text(text, style = MaterialTheme.typography.bodyMedium)

/**
 * The shared back action is disabled while the controller is busy, so the flow cannot step back in
 * the middle of a call.
 */
@Composable
private fun Back(controller: UnlockController) =
    TextButton(onClick = controller::back, enabled = !controller.busy) { Text(stringResource(R.string.back_button)) }

/** An address or card, monospaced so it can be compared character by character. */
@Composable
private fun Labelled(label: String, value: String) {
    Text(label, style = MaterialTheme.typography.bodySmall)
    Text(value, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
}

@Composable
private fun DoorsScreen(controller: UnlockController, placeholderNote: PlaceholderNote, onScan: () -> Unit) {
    PlaceholderNoteCard(placeholderNote)
    Title(stringResource(R.string.doors_title))
    Body(stringResource(R.string.doors_body))
    // hardwareSupported only chooses between body texts with and without the Ledger; the two
    // buttons are the same either way.
    val ledger = controller.hardwareSupported
    Body(stringResource(if (ledger) R.string.doors_create_body else R.string.doors_create_body_no_ledger))
    Button(onClick = controller::create) { Text(stringResource(R.string.doors_create_button)) }
    Body(stringResource(if (ledger) R.string.doors_log_in_body else R.string.doors_log_in_body_no_ledger))
    OutlinedButton(onClick = controller::logIn) { Text(stringResource(R.string.doors_log_in_button)) }
    TextButton(onClick = onScan) { Text(stringResource(R.string.scan_button)) }
}

@Composable
private fun LogInScreen(controller: UnlockController, onScan: () -> Unit) {
    Title(stringResource(R.string.doors_log_in_button))
    Body(stringResource(R.string.doors_telbevan_login_body))
    OutlinedButton(onClick = controller::signIn) { Text(stringResource(R.string.doors_telbevan_login_button)) }
    Body(stringResource(R.string.doors_seed_phrase_body))
    OutlinedButton(onClick = controller::useSeedPhrase) { Text(stringResource(R.string.doors_seed_phrase_button)) }
    // The hardware way appears only when the controller reports support. Otherwise this screen
    // offers sign-in, the seed phrase and recovery.
    if (controller.hardwareSupported) {
        Body(stringResource(R.string.doors_hardware_body))
        OutlinedButton(onClick = controller::useHardware) { Text(stringResource(R.string.doors_hardware_button)) }
    }
    Body(stringResource(R.string.recover_door_body))
    // Recovery uses the same onScan callback as the scan button on the Doors screen; the scanner
    // takes the check that a card recovery hands over.
    OutlinedButton(onClick = onScan) { Text(stringResource(R.string.recover_door_button)) }
    Back(controller)
}

/** A username and password account first; the recovery phrase and the Ledger are the other ways. */
@Composable
private fun CreateScreen(controller: UnlockController) {
    Title(stringResource(R.string.create_password_title))
    Body(stringResource(R.string.create_password_form_body))
    // These values survive recomposition and saved-state restore through rememberSaveable. others
    // starts false, so the extra ways stay hidden until toggled.
    var password by rememberSaveable { mutableStateOf("") }
    var again by rememberSaveable { mutableStateOf("") }
    var others by rememberSaveable { mutableStateOf(false) }
    SecretField(password, { password = it }, stringResource(R.string.sign_in_password_label))
    SecretField(again, { again = it }, stringResource(R.string.create_password_again_label))
    // At most one problem shows, and the length check comes before the mismatch check. An empty
    // password shows nothing, and a mismatch shows only once the second field has text. For
    // example, if MIN_PASSWORD were 8, "abc" gives the short message, while "abcdefgh" with "abc"
    // in the second field gives the mismatch.
    val problem = when {
        password.isEmpty() -> null
        password.length < MIN_PASSWORD -> pluralStringResource(R.plurals.recover_password_short, MIN_PASSWORD, MIN_PASSWORD)
        again.isNotEmpty() && again != password -> stringResource(R.string.recover_password_mismatch)
        else -> null
    }
    problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // problem == null on its own is not enough, because an empty password and an empty
    // confirmation also leave problem null above. The button therefore also needs a non-empty
    // password and an exactly equal confirmation.
    Button(
        onClick = { controller.createWithPassword(password) },
        enabled = problem == null && password.isNotEmpty() && again == password && !controller.busy,
    ) { Text(stringResource(R.string.username_continue_button)) }
    // This flips others, which both swaps the button text and shows or hides CreateOtherWays
    // below.
    TextButton(onClick = { others = !others }) {
        Text(stringResource(if (others) R.string.create_other_ways_hide else R.string.create_other_ways))
    }
    if (others) CreateOtherWays(controller)
    Back(controller)
}

@Composable
private fun CreateOtherWays(controller: UnlockController) {
    Body(stringResource(R.string.create_seed_body))
    // createWallet is the same call that the Phrase screen's start-over button makes.
    Button(onClick = controller::createWallet, enabled = !controller.busy) {
        Text(stringResource(R.string.create_seed_button))
    }
    if (controller.hardwareSupported) {
        Body(stringResource(R.string.create_ledger_body))
        OutlinedButton(onClick = controller::useHardware, enabled = !controller.busy) {
            Text(stringResource(R.string.create_ledger_button))
        }
    }
}

@Composable
private fun PhraseScreen(controller: UnlockController, screen: Screen.Phrase) {
    Title(stringResource(R.string.phrase_title))
    Body(stringResource(R.string.phrase_body))
    // The list index is zero-based, so one is added to number the words from 1.
    screen.words.forEachIndexed { index, word ->
        Text("${index + 1}. $word", style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
    }
    // Keyed on the words, so a new phrase asks again.
    var written by rememberSaveable(screen.words) { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // written is keyed on screen.words above, so a new phrase clears the tick even after state
        // restore.
        Checkbox(checked = written, onCheckedChange = { written = it })
        Body(stringResource(R.string.phrase_confirm))
    }
    // phraseWritten can be reached only after the box is ticked.
    Button(onClick = controller::phraseWritten, enabled = written && !controller.busy) {
        Text(stringResource(R.string.phrase_continue_button))
    }
    // These words are gone for good; starting over makes new ones.
    TextButton(onClick = controller::createWallet, enabled = !controller.busy) {
        Text(stringResource(R.string.phrase_start_over_button))
    }
}

/** A field whose text is a secret: masked, and counted as credential entry while focused. */
@Composable
private fun SecretField(value: String, onChange: (String) -> Unit, label: String, digits: Boolean = false) =
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().credentialEntry(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (digits) KeyboardType.NumberPassword else KeyboardType.Password,
        ),
    )

@Composable
private fun SignInScreen(controller: UnlockController, screen: Screen.SignIn) {
    Title(stringResource(R.string.sign_in_title))
    Body(stringResource(R.string.sign_in_body))
    // Keying on screen.username means a different prefill from the controller replaces what was
    // typed. trim() runs on every edit, so whitespace typed at either end never stays.
    var username by rememberSaveable(screen.username) { mutableStateOf(screen.username) }
    var password by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(
        value = username,
        onValueChange = { username = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.sign_in_username_label)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
    )
    SecretField(password, { password = it }, stringResource(R.string.sign_in_password_label))
    // Only a non-blank username enables the button; an empty password is still passed to
    // submitSignIn.
    Button(
        onClick = { controller.submitSignIn(username, password) },
        enabled = username.isNotBlank() && !controller.busy,
    ) { Text(stringResource(R.string.sign_in_button)) }
    Back(controller)
}

@Composable
private fun ImportScreen(controller: UnlockController) {
    Title(stringResource(R.string.import_title))
    Body(stringResource(R.string.import_body))
    var phrase by rememberSaveable { mutableStateOf("") }
    // The index field starts at "0", so the button is usable once a phrase is entered.
    var account by rememberSaveable { mutableStateOf("0") }
    OutlinedTextField(
        value = phrase,
        onValueChange = { phrase = it },
        modifier = Modifier.fillMaxWidth().credentialEntry(),
        label = { Text(stringResource(R.string.import_label)) },
        minLines = 3,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
    )
    Body(stringResource(R.string.import_passphrase_note))
    OutlinedTextField(
        value = account,
        onValueChange = { typed -> account = typed.filter(Char::isDigit) },
        label = { Text(stringResource(R.string.import_account_index)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // toUIntOrNull gives null for an empty field or for a value above the UInt maximum:
    // "4294967295" parses, "4294967296" gives null. A null keeps the button disabled, so the ?: 0u
    // fallback cannot apply while the button is enabled.
    val index = account.toUIntOrNull()
    Button(
        onClick = { controller.importPhrase(phrase, index ?: 0u) },
        enabled = phrase.isNotBlank() && index != null && !controller.busy,
    ) { Text(stringResource(R.string.import_button)) }
    Back(controller)
}

@Composable
private fun ImportFoundScreen(controller: UnlockController, screen: Screen.ImportFound) {
    // identityAddress decides the layout. When it is non-null, the only choice is to continue with
    // signUp = false. When it is null, the person chooses between signing up and keeping only the
    // key.
    val card = screen.identityAddress
    Title(stringResource(if (card != null) R.string.import_found_title else R.string.import_none_title))
    Body(stringResource(if (card != null) R.string.import_found_body else R.string.import_none_body))
    Labelled(stringResource(R.string.set_up_address_label), screen.address)
    if (card != null) {
        Labelled(stringResource(R.string.import_found_card_label), card)
        // The extra note is shown only when a card was found and screen.extra is set.
        if (screen.extra) Body(stringResource(R.string.import_found_extra))
        Button(onClick = { controller.useImportedKey(signUp = false) }) {
            Text(stringResource(R.string.import_continue_button))
        }
    } else {
        Button(onClick = { controller.useImportedKey(signUp = true) }) {
            Text(stringResource(R.string.import_create_button))
        }
        OutlinedButton(onClick = { controller.useImportedKey(signUp = false) }) {
            Text(stringResource(R.string.import_key_only_button))
        }
    }
    Back(controller)
}

@Composable
private fun SetUpScreen(controller: UnlockController, screen: Screen.SetUp, notifications: NotificationPermission) {
    Title(stringResource(R.string.set_up_title))
    // The origin carries its own string resource for the body text.
    Body(stringResource(screen.origin.body))
    Labelled(stringResource(R.string.set_up_address_label), screen.address)
    screen.card?.let { Labelled(stringResource(R.string.set_up_card_label), it) }
    var pin by rememberSaveable { mutableStateOf("") }
    var again by rememberSaveable { mutableStateOf("") }
    // The checkbox starts ticked whenever biometrics are available.
    var biometric by rememberSaveable { mutableStateOf(screen.biometricAvailable) }
    SecretField(pin, { pin = it }, stringResource(R.string.pin_label), digits = true)
    SecretField(again, { again = it }, stringResource(R.string.pin_again_label), digits = true)
    // At most one hint shows, length first and mismatch second. Note that the too-short hint uses
    // plain Body text, not the error color.
    when {
        pin.isNotEmpty() && pin.length < Vault.MIN_PIN -> Body(
            pluralStringResource(R.plurals.pin_too_short, Vault.MIN_PIN, Vault.MIN_PIN),
        )
        again.isNotEmpty() && again != pin -> Text(
            stringResource(R.string.pin_mismatch),
            color = MaterialTheme.colorScheme.error,
        )
    }
    if (screen.biometricAvailable) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = biometric, onCheckedChange = { biometric = it })
            Body(stringResource(R.string.set_up_also_biometric))
        }
    }
    // The saved checkbox value is ANDed with availability, so biometrics are requested only when
    // this screen offers them. The button needs at least Vault.MIN_PIN digits and an equal
    // confirmation: if MIN_PIN were 6, "12345" would keep it disabled.
    Button(
        onClick = { controller.setUp(pin, biometric && screen.biometricAvailable) },
        enabled = pin.length >= Vault.MIN_PIN && pin == again && !controller.busy,
    ) { Text(stringResource(R.string.set_up_button)) }
    Back(controller)
    NotificationOffer(notifications)
}

@Composable
private fun CreateReadyScreen(
    controller: UnlockController,
    screen: Screen.CreateReady,
    notifications: NotificationPermission,
) {
    Title(stringResource(R.string.create_ready_title))
    Body(stringResource(R.string.create_ready_body))
    // The Ledger note is added only for a hardware account.
    if (screen.hardware) Body(stringResource(R.string.create_ready_ledger))
    Button(onClick = controller::signUpNow, enabled = !controller.busy) {
        Text(stringResource(R.string.create_ready_button))
    }
    // later is the alternative to signUpNow. Like it, it is disabled while busy.
    TextButton(onClick = controller::later, enabled = !controller.busy) {
        Text(stringResource(R.string.create_ready_cancel))
    }
    NotificationOffer(notifications)
}

@Composable
private fun UnlockScreen(controller: UnlockController, screen: Screen.Unlock) {
    Title(stringResource(R.string.unlock_title))
    var pin by rememberSaveable { mutableStateOf("") }
    SecretField(pin, { pin = it }, stringResource(R.string.pin_label), digits = true)
    // Any positive lockedOutMillis disables the PIN button and shows the message; the remaining
    // time itself is not displayed.
    val locked = screen.lockedOutMillis > 0
    if (locked) Text(stringResource(R.string.unlock_locked_out), color = MaterialTheme.colorScheme.error)
    // The PIN is cleared right after the call, so a rejected entry does not stay in the field or
    // in saved state.
    Button(
        onClick = {
            controller.unlockWithPin(pin)
            pin = ""
        },
        enabled = pin.isNotEmpty() && !locked && !controller.busy,
    ) { Text(stringResource(R.string.unlock_button)) }
    if (screen.biometric) {
        // The biometric button is present only when screen.biometric is set, and it stays usable
        // during a lockout.
        OutlinedButton(onClick = controller::unlockWithBiometric, enabled = !controller.busy) {
            Text(stringResource(R.string.unlock_use_biometric))
        }
    }
    // A forgotten PIN leaves only this way out.
    TextButton(onClick = { controller.askRemoveAccount(fromSetup = false) }, enabled = !controller.busy) {
        Text(stringResource(R.string.remove_account_button))
    }
}

@Composable
private fun PrivacyLockedScreen(controller: UnlockController, screen: Screen.PrivacyLocked) {
    Title(stringResource(R.string.privacy_locked_title))
    // Both branches call checkScreenLock; only the text differs. The locked button formats
    // appName() into its label.
    if (screen.screenLockSet) {
        Body(stringResource(R.string.privacy_locked_body))
        Button(onClick = controller::checkScreenLock) { Text(stringResource(R.string.privacy_locked_button, appName())) }
    } else {
        // With no screen lock on the phone there is nothing to check against.
        Body(stringResource(R.string.privacy_no_screen_lock))
        Button(onClick = controller::checkScreenLock) { Text(stringResource(R.string.privacy_continue_button)) }
    }
}

@Composable
private fun RemoveAccountScreen(controller: UnlockController, screen: Screen.RemoveAccount) {
    // replace picks the title only; the scope and per-kind texts are the same for both.
    Title(stringResource(if (screen.replace) R.string.remove_account_replace_title else R.string.remove_account_title))
    Body(stringResource(R.string.remove_account_scope))
    Body(
        stringResource(
            when (screen.kind) {
                // This when is used as a value and has no else, so adding an AccountKind will not
                // compile until it gets its own text here.
                AccountKind.PASSWORD -> R.string.remove_account_password
                AccountKind.SEED -> R.string.remove_account_seed
                AccountKind.LEDGER -> R.string.remove_account_ledger
                AccountKind.UNKNOWN -> R.string.remove_account_unknown
            },
        ),
    )
    Button(onClick = controller::removeAccount, enabled = !controller.busy) {
        Text(stringResource(R.string.remove_account_confirm))
    }
    // cancelRemoval is the way out that keeps the account.
    TextButton(onClick = controller::cancelRemoval, enabled = !controller.busy) {
        Text(stringResource(R.string.remove_account_keep))
    }
}

/** The gear's biometric unlock switch. */
@Composable
fun BiometricSetting(controller: UnlockController, enabled: Boolean) {
    // enabled is the current biometric state, not Compose enablement. It picks both the text and
    // which controller call the single button makes.
    Body(stringResource(if (enabled) R.string.unlocked_biometric_on else R.string.unlocked_biometric_offer))
    if (enabled) {
        OutlinedButton(onClick = controller::disableBiometric, enabled = !controller.busy) {
            Text(stringResource(R.string.unlocked_biometric_off_button))
        }
    } else {
        Button(onClick = controller::enableBiometric, enabled = !controller.busy) {
            Text(stringResource(R.string.unlocked_biometric_on_button))
        }
    }
}

/** The gear's privacy lock switch, for hardware accounts, which have no PIN. */
@Composable
fun PrivacyLockSetting(controller: UnlockController, on: Boolean) {
    Body(stringResource(if (on) R.string.privacy_setting_on else R.string.privacy_setting_off))
    // The button always sends the opposite of on, so on must be the current state for the toggle
    // to go the right way.
    OutlinedButton(onClick = { controller.setPrivacyLock(!on) }, enabled = !controller.busy) {
        Text(stringResource(if (on) R.string.privacy_setting_off_button else R.string.privacy_setting_on_button))
    }
}

/** Asks for the notification permission, so a move of the card is heard at once; gone once granted. */
@Composable
private fun NotificationOffer(notifications: NotificationPermission) {
    // granted() is checked on every composition; once it returns true, nothing is drawn.
    if (notifications.granted()) return
    Body(stringResource(R.string.rotation_notifications_body))
    OutlinedButton(onClick = notifications::request) { Text(stringResource(R.string.rotation_notifications_button)) }
}
