/*
 * Published avatar state for one wallet: its own profile and avatar, plus remote avatars keyed by
 * owner address.
 */
package com.alnemex.android.profile

internal data class AlneMexProfileAvatarSnapshot(
  val walletAddress: String? = null,
  val localProfile: AlneMexLocalProfileSettings? = null,
  val localAvatar: AlneMexResolvedProfileAvatar? = null,
  val remoteByAddress: Map<String, AlneMexResolvedProfileAvatar> = emptyMap()
)
