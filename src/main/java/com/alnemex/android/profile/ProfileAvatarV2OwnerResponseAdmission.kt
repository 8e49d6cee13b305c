/*
 * Holds the inputs for one owner response as a single immutable value, pairing each expected
 * wallet scope, owner address and owner material fingerprint with a current counterpart that may
 * be null, alongside request and response addresses, timestamps and flags.
 */
package com.alnemex.android.profile

/**
 * The current time arrives as nowMillis beside requestExpiresAtMillis, so no clock is read here;
 * generated equality and copy cover all nineteen properties.
 */
internal data class ProfileAvatarV2OwnerResponseAdmission(
    val expectedWalletScope: String,
    val currentWalletScope: String?,
    val expectedOwnerAddress: String,
    val currentOwnerAddress: String?,
    val stablePeerAddress: String,
    val conversationPeerAddress: String,
    val currentConversationMatches: Boolean,
    val requestOwnerAddress: String,
    val requestRequesterAddress: String,
    val responseOwnerAddress: String,
    val responseRecipientAddress: String,
    val requestExpiresAtMillis: Long,
    val nowMillis: Long,
    val activeContact: Boolean,
    val featureCanAnswer: Boolean,
    val expectedOwnerMaterialFingerprint: String,
    val currentOwnerMaterialFingerprint: String?,
    val responseRepresentsCurrentOwnerMaterial: Boolean,
    val capability: ProfileAvatarV2PeerCapability,
)
