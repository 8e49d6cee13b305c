/*
 * Records that a peer within a wallet scope is an authenticated contact, valid between two
 * timestamps.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2AuthenticatedContactEvidence(
    val walletScope: String,
    val peerAddress: String,
    val evidenceIdSha256Hex: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val source: ProfileAvatarV2AuthenticatedContactEvidenceSource,
)
