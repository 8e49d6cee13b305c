/*
 * Holds a verified policy snapshot whose constructor throws IllegalArgumentException for a
 * non-positive revision or expiry, a digest that is not 64 lowercase hex digits, or a TTL outside
 * one minute to seven days.
 */
package com.alnemex.android.protocol

@ConsistentCopyVisibility
data class DirectInviteVerifiedPolicySeam internal constructor(
  val revision: Long,
  val configDigestSha256: String,
  val configExpiresAtMillis: Long,
  val directInviteTtlMillis: Long,
) {
  init {
    require(revision > 0L)
    require(configDigestSha256.matches(Regex("^[0-9a-f]{64}$")))
    require(configExpiresAtMillis > 0L)
    require(directInviteTtlMillis in 60_000L..604_800_000L)
  }
}
