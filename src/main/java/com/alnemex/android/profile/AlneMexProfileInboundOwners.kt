package com.alnemex.android.profile

/**
 * Both addresses arrive trimmed and lowercased when built by AlneMexProfileInboundPolicy.
 */
data class AlneMexProfileInboundOwners(
  val wireCacheOwnerAddress: String,
  val stableStorageOwnerAddress: String
)
