/*
 * Validation helpers for wallet root ids, addresses, source ids and snapshot hashes, plus a
 * per-UTXO summation for a successful reconciliation. Each rejection goes through malformed or a
 * WalletBalanceValidationException carrying a failure class.
 */
package com.alnemex.android.wallet.balance

import java.util.HashSet
import java.util.Locale
import java.util.UUID
import kotlin.text.Regex

private const val maximumAddressIndex = (1 shl 31) - 1

private const val maximumAccount = 4

private const val maximumChain = 1

private const val maximumOutputIndex = 0xffff_ffffL

/**
 * Exactly 64 lowercase hex characters, so uppercase hex does not match.
 */
internal val transactionIdPattern = Regex("^[0-9a-f]{64}$")
/**
 * A lowercase letter or digit, then up to 63 letters, digits, dots, underscores or hyphens, for 1
 * to 64 characters in all.
 */
internal val sourceIdPattern = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")

internal fun WalletBalanceSuccessfulReconciliation.normalizedTotals(): NormalizedWalletBalanceSuccess {
  var total = SompiAmount.Zero
  var nonCoinbase = SompiAmount.Zero
  var coinbase = SompiAmount.Zero
  val identifiers = HashSet<Pair<String, Long>>(utxos.size)
  for (utxo in utxos) {
    // Outpoints are keyed by transaction id and output index, and a repeated pair is treated as a
    // source inconsistency.
    if (!identifiers.add(utxo.transactionId to utxo.outputIndex)) {
      throw WalletBalanceValidationException(
        WalletBalanceFailureClass.SourceInconsistent,
        "Duplicate outpoint in reconciliation"
      )
    }
    // Each amount goes into the total and into exactly one of the coinbase or non-coinbase sums.
    total = SompiAmount.checkedAdd(total.value, utxo.amountSompi.value, WalletBalanceFailureClass.MalformedResponse)
    if (utxo.isCoinbase) {
      coinbase =
        SompiAmount.checkedAdd(coinbase.value, utxo.amountSompi.value, WalletBalanceFailureClass.MalformedResponse)
    } else {
      nonCoinbase = SompiAmount.checkedAdd(
        nonCoinbase.value,
        utxo.amountSompi.value,
        WalletBalanceFailureClass.MalformedResponse
      )
    }
  }
  return NormalizedWalletBalanceSuccess(
    totalSompi = total,
    nonCoinbaseSompi = nonCoinbase,
    coinbaseSompi = coinbase,
    utxoCount = utxos.size.toLong()
  )
}

internal fun validateWalletRootId(walletRootId: String) {
  // Round-trips through UUID so that only the lowercase hyphenated form equals the input.
  // Uppercase or unparsable ids yield a different string or null and are rejected.
  val canonical = runCatching { UUID.fromString(walletRootId).toString().lowercase(Locale.ROOT) }
    .getOrNull()
  if (canonical != walletRootId) malformed("Wallet root id is not canonical")
}

internal fun validateAddress(address: String) {
  val prefixMatches = address.startsWith("kaspa:") || address.startsWith("kaspatest:")
  // Requires a lowercase string of at most 256 characters with an accepted prefix, no trailing
  // colon, no whitespace and no NUL.
  val canonical = address.isNotBlank() &&
    address == address.lowercase(Locale.ROOT) &&
    address.length <= 256 &&
    prefixMatches &&
    !address.endsWith(':') &&
    address.none { it.isWhitespace() } &&
    !address.contains('\u0000')
  if (!canonical) malformed("Wallet address is not canonical")
}

internal fun validateSourceId(sourceId: String) {
  if (!sourceIdPattern.matches(sourceId)) {
    malformed("Source id must be a fixed local identifier")
  }
}

internal fun validateSnapshotHash(snapshotHash: String?) {
  // Null passes as no hash. A non-null value must be non-blank, at most 128 characters and free of
  // whitespace.
  if (snapshotHash == null) return
  if (
    snapshotHash.isBlank() ||
      snapshotHash.length > 128 ||
      snapshotHash.any { it.isWhitespace() }
  ) {
    malformed("Snapshot hash is not a compact identifier")
  }
}

internal fun malformed(message: String): Nothing {
  throw WalletBalanceValidationException(
    failureClass = WalletBalanceFailureClass.MalformedResponse,
    message = message
  )
}
