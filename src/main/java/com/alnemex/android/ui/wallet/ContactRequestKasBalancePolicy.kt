/*
 * Turns a list of UTXOs into a balance state. It validates the expected script, rejects outpoints
 * that appear twice with different data, checks each UTXO's transaction id and script, then
 * deduplicates by outpoint. Next it sums the non-coinbase amounts with an overflow guard and
 * compares the total against the threshold. Malformed input gives CheckUnavailable rather than
 * Insufficient.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.NativeKaspaUtxo
import java.util.Locale

object ContactRequestKasBalancePolicy {
    fun evaluate(
        freshUtxos: List<NativeKaspaUtxo>,
        pendingChangeUtxos: List<NativeKaspaUtxo>,
        expectedScriptPublicKeyHex: String
    ): ContactRequestKasBalanceState {
        val expectedScript = expectedScriptPublicKeyHex.trim().lowercase(Locale.US)
        if (expectedScript.isEmpty() || expectedScript.length % 2 != 0 || !expectedScript.isLowercaseHex()) {
            return ContactRequestKasBalanceState.CheckUnavailable
        }
        val mergedInputs = freshUtxos + pendingChangeUtxos
        // Exact repeats of an outpoint pass this check; only repeats whose amount, coinbase flag
        // or script differ fail here.
        if (hasConflictingOutpoint(mergedInputs)) return ContactRequestKasBalanceState.CheckUnavailable
        val byOutpoint = linkedMapOf<String, NativeKaspaUtxo>()
        mergedInputs.forEach { utxo ->
            val txId = utxo.transactionIdHex.trim().lowercase(Locale.US)
            if (txId.length != 64 || !txId.isLowercaseHex()) {
                return ContactRequestKasBalanceState.CheckUnavailable
            }
            // Every input must pay to the expected script, so a single foreign UTXO fails the
            // whole check.
            if (!utxo.scriptPublicKeyHex.trim().equals(expectedScript, ignoreCase = true)) {
                return ContactRequestKasBalanceState.CheckUnavailable
            }
            val script = utxo.scriptPublicKeyHex.trim().lowercase(Locale.US)
            if (script.isEmpty() || !script.isLowercaseHex() || script.length % 2 != 0) {
                return ContactRequestKasBalanceState.CheckUnavailable
            }
            // putIfAbsent keeps the first copy, so a UTXO listed as both fresh and pending change
            // is counted once.
            byOutpoint.putIfAbsent("$txId:${utxo.index}", utxo)
        }
        val balance = byOutpoint.values
            .asSequence()
            .filterNot { it.isCoinbase }
            .fold(0UL) { total, utxo ->
                if (ULong.MAX_VALUE - total < utxo.amountSompi.toULong()) {
                    return ContactRequestKasBalanceState.CheckUnavailable
                }
                total + utxo.amountSompi.toULong()
            }
        // Funded only above 0.1 KAS (10,000,000 sompi).
        return if (balance > 10_000_000UL) {
            ContactRequestKasBalanceState.Funded
        } else {
            // This branch covers exactly 10,000,000 sompi and a zero balance from an empty or
            // all-coinbase list.
            ContactRequestKasBalanceState.Insufficient
        }
    }

    /**
     * Also returns true for any transaction id that is not 64 hex characters. Script text is
     * compared after trimming and ignoring case, so "AB" and "ab" do not conflict.
     */
    fun hasConflictingOutpoint(utxos: List<NativeKaspaUtxo>): Boolean {
        val byOutpoint = linkedMapOf<String, NativeKaspaUtxo>()
        utxos.forEach { utxo ->
            val txId = utxo.transactionIdHex.trim().lowercase(Locale.US)
            if (txId.length != 64 || !txId.isLowercaseHex()) return true
            val key = "$txId:${utxo.index}"
            val existing = byOutpoint[key]
            if (existing == null) {
                byOutpoint[key] = utxo
            } else if (
                existing.amountSompi != utxo.amountSompi ||
                existing.isCoinbase != utxo.isCoinbase ||
                !existing.scriptPublicKeyHex.trim()
                    .equals(utxo.scriptPublicKeyHex.trim(), ignoreCase = true)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * An empty string passes, because all on no characters is true, so callers check emptiness
     * separately.
     */
    private fun String.isLowercaseHex(): Boolean = all { character ->
        character in '0'..'9' || character in 'a'..'f'
    }
}
