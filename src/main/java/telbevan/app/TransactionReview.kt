/*
 * Turns decoded transaction instructions (RequestAction values) into localized, plain-language
 * review text for Compose screens. ActionText picks one string resource per action variant and
 * fills it with accounts, mints and amounts, putting fallback labels in place of null values. It
 * formats lamports and token amounts through tokens, then colors the sentence with warns. Memo
 * text is first filtered by shownText, and programs without a dedicated wording are named through
 * programName. FeeText separately states who pays the base fee and any priority fee.
 */
package telbevan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import telbevan.app.ffi.ProgramKind
import telbevan.app.ffi.RequestAction

// Longest memo text shown before it is cut off.
private const val MAX_SHOWN_CHARS = 200

/**
 * Decimal places of SOL when rendered from lamports via [tokens].
 */
const val SOL_DECIMALS = 9

/**
 * Clean memo text for display: removes control and
 * invisible/bidirectional-override characters, trims, and caps the length.
 * Returns null if nothing readable remains.
 */
internal fun shownText(text: String): String? {
    // Filters one UTF-16 char at a time, so surrogate halves pass through untouched because they
    // are neither ISO controls nor in the listed ranges.
    val clean = buildString {
        for (ch in text) {
            // isISOControl covers U+0000–U+001F and U+007F–U+009F, so tabs and newlines are
            // dropped rather than replaced. For example, "a\nb" becomes "ab".
            val disallowed = ch.isISOControl() ||
                    ch in '\u200B'..'\u200F' ||   // zero-width spaces / directional marks
                    ch in '\u202A'..'\u202E' ||   // bidi embedding / overrides
                    ch in '\u2066'..'\u2069' ||   // bidi isolates
                    ch == '\uFEFF'                // BOM / zero-width no-break space
            if (!disallowed) append(ch)
        }
    }.trim()
    // Input that is empty, or only whitespace and filtered characters, yields null. The Memo
    // branch of ActionText then substitutes an empty string.
    if (clean.isEmpty()) return null
    // The length is counted after filtering and trimming. 200 clean chars are returned as they
    // are. With 250 chars, the first 200 are kept, trailing spaces are trimmed and an ellipsis is
    // appended, so the result is at most 201 chars.
    return if (clean.length <= MAX_SHOWN_CHARS) clean
    else clean.take(MAX_SHOWN_CHARS).trimEnd() + "…"
}

/** Who pays the fee, and the priority fee if there is one. */
@Composable
internal fun FeeText(walletPaysFee: Boolean, feePayer: String, priorityFeeLamports: ULong) {
    // When the wallet pays, feePayer is not shown at all. Otherwise the payer's address is
    // inserted into the wording.
    val fee = if (walletPaysFee) stringResource(R.string.review_fee_wallet)
    else stringResource(R.string.review_fee_other, feePayer)
    Text(fee, style = MaterialTheme.typography.bodyMedium)
    // ULong cannot be negative, so only an exact zero suppresses the second line.
    if (priorityFeeLamports > 0u) {
        val priority = if (walletPaysFee) {
            stringResource(R.string.review_priority_fee_wallet, solAmount(priorityFeeLamports))
        } else {
            stringResource(R.string.review_priority_fee_other, solAmount(priorityFeeLamports), feePayer)
        }
        Text(priority, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Composable only because stringResource needs a composition. With 9 decimals, 1_500_000_000
 * lamports corresponds to 1.5 SOL.
 */
@Composable
private fun solAmount(lamports: ULong): String =
    stringResource(R.string.review_sol_amount, tokens(lamports, SOL_DECIMALS))

/** The plain-language summary of one instruction, colored red when [warns] is true. */
@Composable
internal fun ActionText(action: RequestAction) {
    // Resolved once per call and reused as the fallback for every nullable account or mint
    // argument below.
    val unknownAccount = stringResource(R.string.review_lookup_account)
    val unnamedToken = stringResource(R.string.review_token_unnamed)

    /**
     * A token amount in human units when the mint's [decimals] are known, else the
     * base-unit figure labeled as such.
     */
    @Composable
    fun amount(baseUnits: ULong, decimals: UByte?): String =
        decimals?.toInt()?.let { tokens(baseUnits, it) }
            ?: stringResource(R.string.review_base_units, baseUnits.toString())

    // The when has no else branch, so it must cover every RequestAction variant. Adding a variant
    // breaks compilation here and in warns until both handle it.
    val text = when (action) {
        is RequestAction.LinkKey -> if (action.isThisWallet) {
            // Two separate resources are joined with a single space rather than using one combined
            // template.
            stringResource(R.string.review_link_this_wallet, action.identity) + " " +
                    stringResource(R.string.review_link_approved_by, action.existingAuthority)
        } else {
            stringResource(R.string.review_link_other, action.newAuthority, action.identity)
        }
        is RequestAction.SolTransfer -> {
            val sol = solAmount(action.lamports)
            // When the wallet is the sender, its address is left out and only the recipient is
            // named. Otherwise both ends are named, each falling back to the lookup label.
            if (action.fromThisWallet) {
                stringResource(R.string.review_sol_from_wallet, sol, action.to ?: unknownAccount)
            } else {
                stringResource(
                    R.string.review_sol_other,
                    sol,
                    action.from ?: unknownAccount,
                    action.to ?: unknownAccount,
                )
            }
        }
        is RequestAction.TokenTransfer -> {
            // If decimals is known, for example amount 5000 with decimals 2, the amount goes
            // through tokens(5000, 2). If decimals is null, "5000" is shown via the base-units
            // resource.
            val value = amount(action.amount, action.decimals)
            val token = action.mint ?: unnamedToken
            if (action.byThisWallet) {
                stringResource(
                    R.string.review_token_by_wallet,
                    value,
                    token,
                    action.destination ?: unknownAccount,
                )
            } else {
                stringResource(
                    R.string.review_token_other,
                    value,
                    token,
                    action.authority ?: unknownAccount,
                    action.destination ?: unknownAccount,
                )
            }
        }
        is RequestAction.CreateAccount -> {
            if (action.fromThisWallet) {
                stringResource(
                    R.string.review_create_account_wallet,
                    action.account ?: unknownAccount,
                    action.owner,
                    solAmount(action.lamports),
                )
            } else {
                stringResource(
                    R.string.review_create_account_other,
                    action.account ?: unknownAccount,
                    action.owner,
                    solAmount(action.lamports),
                    action.funder ?: unknownAccount,
                )
            }
        }
        is RequestAction.Assign -> stringResource(
            R.string.review_assign,
            action.account ?: unknownAccount,
            action.owner,
        )
        is RequestAction.Approve -> {
            // Both resources receive the same four arguments in the same order, so their
            // placeholders must match.
            val res = if (action.byThisWallet) R.string.review_approve_wallet
            else R.string.review_approve_other
            stringResource(
                res,
                action.delegate ?: unknownAccount,
                amount(action.amount, action.decimals),
                action.mint ?: unnamedToken,
                action.source ?: unknownAccount,
            )
        }
        is RequestAction.Revoke -> stringResource(
            R.string.review_revoke,
            action.source ?: unknownAccount,
        )
        is RequestAction.SetAuthority -> {
            // A missing current authority falls back to the generic lookup label, just like a
            // missing account.
            val account = action.account ?: unknownAccount
            val role = action.current ?: unknownAccount
            // A null newAuthority selects the _none resource, which takes only the account and the
            // current authority.
            action.newAuthority?.let { stringResource(R.string.review_set_authority, account, role, it) }
                ?: stringResource(R.string.review_set_authority_none, account, role)
        }
        is RequestAction.CloseAccount -> when {
            // This combined case must be checked before the plain byThisWallet case. Otherwise
            // wallet-to-wallet closes would get the "elsewhere" wording. When toThisWallet is true
            // but byThisWallet is false, the action falls through to else.
            action.byThisWallet && action.toThisWallet ->
                stringResource(R.string.review_close_wallet_to_wallet, action.account ?: unknownAccount)
            action.byThisWallet ->
                stringResource(
                    R.string.review_close_wallet_elsewhere,
                    action.account ?: unknownAccount,
                    action.destination ?: unknownAccount,
                )
            else ->
                stringResource(
                    R.string.review_close_other,
                    action.account ?: unknownAccount,
                    action.destination ?: unknownAccount,
                )
        }
        is RequestAction.Burn -> {
            val res = if (action.byThisWallet) R.string.review_burn_wallet
            else R.string.review_burn_other
            stringResource(
                res,
                amount(action.amount, action.decimals),
                action.mint ?: unnamedToken,
                action.account ?: unknownAccount,
            )
        }
        is RequestAction.CreateTokenAccount -> {
            // Only the payer differs between the branches. The wallet-paid wording omits it.
            if (action.paidByThisWallet) {
                stringResource(
                    R.string.review_create_token_account_wallet,
                    action.owner ?: unknownAccount,
                    action.mint ?: unnamedToken,
                )
            } else {
                stringResource(
                    R.string.review_create_token_account_other,
                    action.owner ?: unknownAccount,
                    action.mint ?: unnamedToken,
                    action.payer ?: unknownAccount,
                )
            }
        }
        is RequestAction.Memo -> stringResource(R.string.review_memo, shownText(action.text) ?: "")
        is RequestAction.Other -> {
            // The dangerous flag both switches the wording here and turns the text red through
            // warns.
            val res = if (action.dangerous) R.string.review_other_dangerous
            else R.string.review_other
            stringResource(res, programName(action.kind, action.programId))
        }
    }
    // warns is not composable, so the same coloring rule can be checked outside the UI.
    val color = if (warns(action)) MaterialTheme.colorScheme.error
    else MaterialTheme.colorScheme.onSurface
    Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Whether the action should be shown in the warning color.
 */
internal fun warns(action: RequestAction): Boolean = when (action) {
    is RequestAction.LinkKey -> !action.isThisWallet
    is RequestAction.Approve -> action.byThisWallet
    is RequestAction.CloseAccount -> action.byThisWallet && !action.toThisWallet
    is RequestAction.Burn -> action.byThisWallet
    is RequestAction.Other -> action.dangerous
    is RequestAction.SolTransfer,
    is RequestAction.TokenTransfer,
    is RequestAction.CreateAccount,
    is RequestAction.Assign,
    is RequestAction.Revoke,
    is RequestAction.SetAuthority,
    is RequestAction.CreateTokenAccount,
    is RequestAction.Memo -> false
}

/**
 * Every ProgramKind value is listed. Known programs get a localized name, and the vault name
 * embeds brandName(). UNKNOWN shows the raw programId as given, with no shortening.
 */
@Composable
internal fun programName(kind: ProgramKind, programId: String): String = when (kind) {
    ProgramKind.SYSTEM -> stringResource(R.string.review_program_system)
    ProgramKind.COMPUTE_BUDGET -> stringResource(R.string.review_program_compute_budget)
    ProgramKind.TOKEN -> stringResource(R.string.review_program_token)
    ProgramKind.TOKEN2022 -> stringResource(R.string.review_program_token_2022)
    ProgramKind.ASSOCIATED_TOKEN -> stringResource(R.string.review_program_associated_token)
    ProgramKind.MEMO -> stringResource(R.string.review_program_memo)
    ProgramKind.TELBEVAN_VAULT -> stringResource(R.string.review_program_telbevan, brandName())
    ProgramKind.UNKNOWN -> programId
}
