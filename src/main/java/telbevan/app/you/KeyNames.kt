package telbevan.app.you

import androidx.annotation.StringRes
import telbevan.app.R
import telbevan.app.vault.AccountKind

/**
 * The name of a key on the identity card: this device's key by the way it was opened here, any
 * other by the kind the API recorded for it ([kinds], key to kind word).
 */
@StringRes
fun keyNameOf(key: String, thisKey: String, door: AccountKind, kinds: Map<String, String>): Int =
    when (if (key == thisKey) door.word else kinds[key]) {
        AccountKind.PASSWORD.word -> R.string.security_key_password
        AccountKind.SEED.word -> R.string.security_key_seed
        AccountKind.LEDGER.word -> R.string.security_key_ledger
        else -> if (key == thisKey) R.string.security_key_this_app else R.string.security_key_other
    }
