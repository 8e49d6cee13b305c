/*
 * Computes when an address may retry after a transient balance-fetch failure. The delay is a
 * per-class base, or the previous delay for the same class passed through saturatedDouble.
 * Deterministic jitter is then added, with maximumDelayMillis (one hour) as the bound.
 */
package com.alnemex.android.wallet.balance

object WalletBalanceRetryPolicy {
  private const val jitterModulo = 5_001
  private const val maximumDelayMillis = 60L * 60L * 1000L

  fun nextRetryAtMillis(
    failureClass: WalletBalanceFailureClass,
    address: String,
    attemptAtMillis: Long,
    previousSnapshot: WalletBalanceAddressSnapshot?
  ): Long? {
    // Failures that are not transient get null, meaning no retry time is scheduled.
    if (!failureClass.isTransientSourceFailure()) return null
    validateAddress(address)
    if (attemptAtMillis < 0L) malformed("Retry attempt time must be non-negative")
    val base = when (failureClass) {
      WalletBalanceFailureClass.Transport -> 15L * 1000L
      WalletBalanceFailureClass.Timeout -> 30L * 1000L
      WalletBalanceFailureClass.RateLimited -> 60L * 1000L
      else -> error("Transient failure class exhaustiveness changed")
    }
    // The previous delay is reused only when the earlier snapshot failed with the same class and
    // had a retry time. For example, a retry at 45000 after an attempt at 15000 gives 30000.
    val previousDelay = previousSnapshot
      ?.takeIf {
        it.failureClass == failureClass && it.nextRetryAtMillis != null
      }
      ?.let { requireNotNull(it.nextRetryAtMillis) - it.lastAttemptAtMillis }
    val grown = previousDelay?.let { saturatedDouble(it, maximumDelayMillis) } ?: base
    val delay = saturatedAdd(grown, retryJitterMillis(failureClass, address), maximumDelayMillis)
    return saturatedAdd(attemptAtMillis, delay, Long.MAX_VALUE)
  }

  // Deterministic jitter derived from a hash of the failure class and address.
  internal fun retryJitterMillis(failureClass: WalletBalanceFailureClass, address: String): Long {
    validateAddress(address)
    val digest = sha256(
      listOf(
        "alnemex-wallet-balance-retry-v1",
        failureClass.persistedValue,
        address
      )
    )
    // The first two digest bytes form an unsigned value from 0 to 65535, and the modulo reduces it
    // to a jitter of 0 to 5000 ms.
    val value = ((digest[0].toInt() and 0xff) shl 8) or (digest[1].toInt() and 0xff)
    return (value % jitterModulo).toLong()
  }
}
