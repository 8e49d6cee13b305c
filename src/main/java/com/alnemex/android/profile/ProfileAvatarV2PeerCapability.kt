/*
 * A two-state peer capability; Unknown is declared first, so its ordinal is zero.
 */
package com.alnemex.android.profile

internal enum class ProfileAvatarV2PeerCapability { Unknown, Confirmed }
