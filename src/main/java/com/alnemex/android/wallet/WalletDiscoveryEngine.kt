/*
 * Walks one account and chain's derived addresses in index order and checks each address's
 * activity to find where address use ends. Stored records are loaded first and set an initial end
 * index. Missing addresses are reserved on demand, and each address not known to be used is
 * queried and its result persisted. An address found used pushes the end index further out. The
 * walk stops when the gap is covered or a budget or unknown answer intervenes, and returns
 * counters with the stop reason.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * nowMillis stamps scan times, while monotonicMillis only measures elapsed time against the
 * duration budget.
 */
class WalletDiscoveryEngine(
  private val loadRecords: suspend () -> List<WalletAddressEntity>,
  private val reserveAddress: suspend (addressIndex: Int) -> WalletAddressEntity,
  private val persistActivity: suspend (
    address: String,
    used: Boolean,
    scannedAtMillis: Long,
    lastUsedAtMillis: Long?,
  ) -> WalletAddressEntity,
  private val activitySource: WalletAddressActivitySource,
  private val nowMillis: () -> Long,
  private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
  suspend fun discover(
    account: Int,
    chain: Int,
    requestedPolicy: WalletDiscoveryPolicy = WalletDiscoveryPolicy.Standard,
  ): WalletDiscoveryResult {
    // Out-of-range account or chain values throw IllegalArgumentException before any record is
    // loaded.
    require(account in 0..4)
    require(chain == 0 || chain == 1)
    val policy = requestedPolicy.requireValid()
    val started = nowMillis().coerceAtLeast(0L)
    val startedMonotonic = monotonicMillis()
    var reserved = 0
    var requests = 0
    var used = 0
    var last: Int? = null
    val scoped = loadRecords().filter { it.account == account && it.chain == chain }
    val records = scoped.associateBy { it.addressIndex }.toMutableMap()
    // Kept as Long so adding the gap limit cannot overflow Int; with gapLimit 20 indices 0 through
    // 19 are always covered.
    var targetEnd = (policy.gapLimit - 1L)
    // Unscanned or active records extend the window, so the highest such index 30 with gap 20
    // gives targetEnd 49.
    scoped.filter { it.lastScannedAtMillis == null || it.state == "active" || it.activeForIdentity || it.activeForReceive || it.exposedToContacts }.maxOfOrNull { it.addressIndex }?.let {
      if (it > targetEnd) targetEnd = (it + policy.gapLimit - 1L).coerceAtMost(Int.MAX_VALUE.toLong())
    }
    // Leaves gapLimit indices after the last used one, so used index 10 with gap 20 gives at least
    // 30.
    scoped.filter(::isUsed).maxOfOrNull { it.addressIndex }?.let {
      targetEnd = max(targetEnd, (it.toLong() + policy.gapLimit).coerceAtMost(Int.MAX_VALUE.toLong()))
    }
    var index = 0L
    // The second bound keeps index.toInt() exact.
    while (index <= targetEnd && index <= Int.MAX_VALUE) {
      val address = records[index.toInt()] ?: run {
        // Checked before reserving, so at most maximumNewAddresses reservations happen per call.
        if (reserved >= policy.maximumNewAddresses) return result(account, chain, reserved, requests, used, last, WalletDiscoveryStopReason.AddressBudget)
        reserveAddress(index.toInt()).also {
          records[index.toInt()] = it
          reserved += 1
        }
      }
      last = index.toInt()
      // Already used addresses are never queried again but still advance last.
      if (!isUsed(address)) {
        val now = nowMillis().coerceAtLeast(0L)
        val previous = address.lastScannedAtMillis
        // Addresses scanned recently enough are skipped until the rescan interval has passed.
        if (previous == null || now < previous || now - previous >= policy.rescanAfterMillis) {
          // Both budgets are checked only before a real request, so skipped addresses cost
          // nothing.
          if (requests >= policy.maximumRequests) return result(account, chain, reserved, requests, used, last, WalletDiscoveryStopReason.RequestBudget)
          if (monotonicMillis() - startedMonotonic >= policy.maximumDurationMillis) return result(account, chain, reserved, requests, used, last, WalletDiscoveryStopReason.TimeBudget)
          val activity = try {
            // network() runs inside the try, so an unsupported network string also ends up as
            // Unknown.
            activitySource.activity(address.address, network(address.network))
          } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being treated as an
            // unknown answer.
            throw error
          } catch (_: Exception) {
            WalletAddressActivity.Unknown
          }
          requests += 1
          val scanned = nowMillis().coerceAtLeast(0L)
          when (activity) {
            is WalletAddressActivity.Used -> {
              records[index.toInt()] = persistActivity(address.address, true, scanned, activity.lastTransactionAtMillis)
              used += 1
              // A used address at index 25 with gap 20 pushes targetEnd to at least 45.
              targetEnd = max(targetEnd, (index + policy.gapLimit).coerceAtMost(Int.MAX_VALUE.toLong()))
            }
            WalletAddressActivity.Unused -> records[index.toInt()] = persistActivity(address.address, false, scanned, null)
            // Stops without persisting, leaving last at the unresolved index.
            WalletAddressActivity.Unknown -> return result(account, chain, reserved, requests, used, last, WalletDiscoveryStopReason.ActivityUnknown)
          }
        }
      }
      index += 1
    }
    return result(account, chain, reserved, requests, used, last, WalletDiscoveryStopReason.CompletedGap)
  }

  private fun result(
    account: Int,
    chain: Int,
    reserved: Int,
    requests: Int,
    used: Int,
    last: Int?,
    reason: WalletDiscoveryStopReason,
  ) = WalletDiscoveryResult(account, chain, reserved, requests, used, last, reason)

  private fun isUsed(address: WalletAddressEntity): Boolean =
    address.state == "used" ||
      address.firstSeenAtMillis != null ||
      address.lastUsedAtMillis != null

  // Matching ignores case and surrounding whitespace.
  private fun network(value: String): CoreNetwork =
    when (value.trim().lowercase(Locale.US)) {
      CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
      CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
      else -> throw IllegalArgumentException("Unsupported Wallet V2 discovery network")
    }
}
