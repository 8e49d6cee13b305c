/*
 * Gates contact invites and contact-request chain actions on two checks: the active wallet must be
 * the exact expected session, and the KAS balance checker must report Funded for chain sends. The
 * route selector checks the session first. It returns Fast at once when the invite is
 * fast-eligible and automatic mode is Fast. Otherwise it asks the checker and uses the fast route
 * only as a fallback for eligible invites. The write-action runners call the same checker before
 * running a caller's block, and the dialog explains any blocked state to the user.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.alnemex.android.chat.PendingMessageUtxoCache
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.wallet.ContactRequestStrictKaspaUtxoSource
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

/**
 * 10,000,000 sompi is 0.1 KAS at 100,000,000 sompi per KAS, which matches the threshold named in
 * the Insufficient dialog text.
 */
internal const val ContactRequestMinimumKasSompi = 10_000_000L

/**
 * Each capability is trimmed and compared case-insensitively, so " FAST " counts as fast support.
 */
internal fun ContactInviteV2.supportsFastContactInvite(): Boolean =
    capabilities.any { capability -> capability.trim().equals("fast", ignoreCase = true) }

/**
 * True when both sides agree: a fast-capable invite with fast push enabled, or a non-fast invite
 * with it disabled.
 */
internal fun ContactInviteV2.matchesContactInviteFastProfile(fastPushEnabled: Boolean): Boolean =
    supportsFastContactInvite() == fastPushEnabled

/**
 * Every failure reports CheckUnavailable: no expected wallet, no active wallet, or a mismatched
 * session. On success it returns normally.
 */
internal suspend fun requireExactContactInviteWalletSession(
    expectedWallet: WalletSummary?,
    loadActiveWallet: suspend () -> WalletSummary?
) {
    val expected = expectedWallet
        ?: throw ContactRequestKasBalanceBlockedException(ContactRequestKasBalanceState.CheckUnavailable)
    val active = loadActiveWallet()
        ?: throw ContactRequestKasBalanceBlockedException(ContactRequestKasBalanceState.CheckUnavailable)
    if (!active.matchesExactSession(expected)) {
        throw ContactRequestKasBalanceBlockedException(ContactRequestKasBalanceState.CheckUnavailable)
    }
}

internal suspend fun selectContactInviteRequestRoute(
    invite: ContactInviteV2,
    fastPushEnabled: Boolean,
    automaticRouteMode: FastSendRouteMode,
    expectedWallet: WalletSummary?,
    kasBalanceChecker: ContactRequestKasBalanceChecking,
    loadActiveWallet: suspend () -> WalletSummary?
): ContactInviteRequestRoute {
    requireExactContactInviteWalletSession(
        expectedWallet = expectedWallet,
        loadActiveWallet = loadActiveWallet
    )
    val fastInviteEligible = fastPushEnabled && invite.supportsFastContactInvite()
    // With fast eligibility and automatic mode Fast, no balance check happens at all.
    if (fastInviteEligible && automaticRouteMode == FastSendRouteMode.Fast) {
        return ContactInviteRequestRoute.Fast
    }

    // Funded always picks the chain. Insufficient and CheckUnavailable throw unless the invite is
    // fast-eligible, in which case they fall through to the fast route. For example, an unfunded
    // wallet with a fast invite and automatic mode not Fast still ends on Fast.
    when (val balance = kasBalanceChecker.check(expectedWallet)) {
        ContactRequestKasBalanceState.Funded -> return ContactInviteRequestRoute.Chain
        ContactRequestKasBalanceState.Insufficient -> if (!fastInviteEligible) {
            throw ContactRequestKasBalanceBlockedException(balance)
        }
        ContactRequestKasBalanceState.CheckUnavailable -> if (!fastInviteEligible) {
            throw ContactRequestKasBalanceBlockedException(balance)
        }
    }
    // The balance check suspends, so the active wallet is checked again before the fast route is
    // returned.
    requireExactContactInviteWalletSession(
        expectedWallet = expectedWallet,
        loadActiveWallet = loadActiveWallet
    )
    return ContactInviteRequestRoute.Fast
}

internal fun createContactRequestKasBalanceChecker(
    walletRepository: WalletRepository
): ContactRequestKasBalanceChecking {
    // One UTXO source instance serves every fetch made through this checker.
    val utxoSource = ContactRequestStrictKaspaUtxoSource()
    return ContactRequestKasBalanceChecker(
        loadActiveWallet = { walletRepository.loadWallet() },
        fetchFreshUtxos = { wallet, reservedOutpoints ->
            utxoSource.fetchUtxos(wallet) { transactionId, outputIndex ->
                PendingMessageUtxoCache.normalizedOutpointKeyOrNull(transactionId, outputIndex)
                    ?.let(reservedOutpoints::contains) == true
            }
        },
        loadReservationSnapshot = {
            PendingMessageUtxoCache.reservedOutpointKeys()
        },
        loadPendingChangeUtxos = { script ->
            PendingMessageUtxoCache.list(script)
        },
        selectUnreservedUtxos = { script, candidates ->
            PendingMessageUtxoCache.selectAvailable(script, candidates)
        },
        scriptPublicKeyForAddress = NativeAlneMexCore::kaspaScriptPublicKeyHex
    )
}

/**
 * Returns true only when the block actually ran. When the policy needs a check and the state is
 * anything but Funded, onBlocked gets that state and the block is skipped.
 */
internal suspend fun runContactRequestWriteAction(
    action: ContactRequestWriteAction,
    requestTxId: String?,
    expectedWallet: WalletSummary?,
    checker: ContactRequestKasBalanceChecking,
    onBlocked: (ContactRequestKasBalanceState) -> Unit,
    block: suspend () -> Unit
): Boolean {
    if (ContactRequestKasBalanceRoutePolicy.requiresCheck(action, requestTxId)) {
        val balanceState = checker.check(expectedWallet)
        if (balanceState != ContactRequestKasBalanceState.Funded) {
            onBlocked(balanceState)
            return false
        }
    }
    block()
    return true
}

internal suspend fun runSingleFlightContactRequestChainAction(
    latch: ContactRequestChainActionInFlightLatch,
    expectedWallet: WalletSummary?,
    checker: ContactRequestKasBalanceChecking,
    onBlocked: (ContactRequestKasBalanceState) -> Unit,
    onInFlightChanged: (Boolean) -> Unit,
    block: suspend () -> Unit
): Boolean {
    // A busy latch returns false without calling onInFlightChanged or onBlocked.
    if (!latch.tryAcquire()) return false
    try {
        onInFlightChanged(true)
        // A single-flight action is always checked as PublishProfile with no request tx id.
        return runContactRequestWriteAction(
            action = ContactRequestWriteAction.PublishProfile,
            requestTxId = null,
            expectedWallet = expectedWallet,
            checker = checker,
            onBlocked = onBlocked,
            block = block
        )
    } finally {
        // The nested finally releases the latch even if onInFlightChanged(false) throws.
        try {
            onInFlightChanged(false)
        } finally {
            latch.release()
        }
    }
}

@Composable
internal fun ContactRequestKasBalanceDialog(
    state: ContactRequestKasBalanceState?,
    onDismiss: () -> Unit
) {
    // A null or Funded state renders nothing.
    val visibleState = state?.takeIf { it != ContactRequestKasBalanceState.Funded } ?: return
    val title = when (visibleState) {
        ContactRequestKasBalanceState.Insufficient ->
            alnemexText("Nicht gen\u00fcgend KAS-Guthaben")
        ContactRequestKasBalanceState.CheckUnavailable ->
            alnemexText("KAS-Guthaben konnte nicht gepr\u00fcft werden")
        // Funded was already filtered out, so this branch only keeps the when exhaustive.
        ContactRequestKasBalanceState.Funded -> return
    }
    val text = when (visibleState) {
        ContactRequestKasBalanceState.Insufficient -> alnemexText(
            "Diese Aktion wird \u00fcber die Kaspa-Chain gesendet. Lade mehr als 0,1 KAS auf und versuche es erneut."
        )
        ContactRequestKasBalanceState.CheckUnavailable -> alnemexText(
            "AlneMex konnte dein verf\u00fcgbares KAS-Guthaben nicht sicher pr\u00fcfen. Es wurde keine Aktion ausgef\u00fchrt. Pr\u00fcfe deine Verbindung und versuche es erneut."
        )
        ContactRequestKasBalanceState.Funded -> return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onDismiss) {
                Text(alnemexText("Verstanden"))
            }
        },
        containerColor = Color.Black,
        tonalElevation = 0.dp
    )
}

/**
 * Address and public key are compared trimmed and ignoring case. Network and creation time must
 * match exactly, so a wallet re-created at the same address still fails the match.
 */
internal fun WalletSummary.matchesExactSession(other: WalletSummary): Boolean =
    address.trim().equals(other.address.trim(), ignoreCase = true) &&
        publicKeyHex.trim().equals(other.publicKeyHex.trim(), ignoreCase = true) &&
        network == other.network &&
        createdAtMillis == other.createdAtMillis
