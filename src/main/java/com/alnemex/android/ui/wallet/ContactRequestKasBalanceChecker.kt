/*
 * Decides whether the active wallet holds enough spendable KAS for a contact request action. It
 * confirms the loaded wallet is the expected session, derives and normalizes its script, fetches
 * fresh UTXOs using a reservation snapshot, adds pending change, filters out reserved outputs, and
 * passes the result to ContactRequestKasBalancePolicy. A null expected wallet, a missing or
 * mismatched active wallet, an empty script or any thrown error becomes CheckUnavailable, so a
 * failure never reads as Insufficient.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.wallet.WalletSummary
import java.util.Locale
import java.util.concurrent.CancellationException

class ContactRequestKasBalanceChecker(
    private val loadActiveWallet: suspend () -> WalletSummary?,
    private val fetchFreshUtxos: suspend (String, Set<String>) -> List<NativeKaspaUtxo>,
    private val loadReservationSnapshot: () -> Set<String> = { emptySet() },
    private val loadPendingChangeUtxos: (String) -> List<NativeKaspaUtxo>,
    private val selectUnreservedUtxos: (String, List<NativeKaspaUtxo>) -> List<NativeKaspaUtxo>,
    private val scriptPublicKeyForAddress: (String) -> String
) : ContactRequestKasBalanceChecking {
    override suspend fun check(expectedWallet: WalletSummary?): ContactRequestKasBalanceState {
        if (expectedWallet == null) return ContactRequestKasBalanceState.CheckUnavailable
        return try {
            val active = loadActiveWallet() ?: return ContactRequestKasBalanceState.CheckUnavailable
            // A different session yields no verdict, so one wallet's balance is never reported for
            // another.
            if (!active.matchesExactSession(expectedWallet)) {
                return ContactRequestKasBalanceState.CheckUnavailable
            }
            // Normalized the same way the policy normalizes it, so the later script comparisons
            // agree.
            val expectedScript = scriptPublicKeyForAddress(active.address)
                .trim()
                .lowercase(Locale.US)
            if (expectedScript.isEmpty()) return ContactRequestKasBalanceState.CheckUnavailable
            val reservationSnapshot = loadReservationSnapshot()
            val freshUtxos = fetchFreshUtxos(active.address, reservationSnapshot)
            val pendingChangeUtxos = loadPendingChangeUtxos(expectedScript)
            val candidate = selectUnreservedUtxos(
                expectedScript,
                freshUtxos + pendingChangeUtxos
            )
            ContactRequestKasBalancePolicy.evaluate(
                freshUtxos = candidate,
                pendingChangeUtxos = emptyList(),
                expectedScriptPublicKeyHex = expectedScript
            )
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // turned into CheckUnavailable by the catch below.
            throw ex
        } catch (ex: Throwable) {
            ContactRequestKasBalanceState.CheckUnavailable
        }
    }
}
