/*
 * Three outcomes of claiming an owner avatar response: claimed with its fingerprint and request
 * hash, rejected, or suppressed until a retry time.
 */
package com.alnemex.android.profile

sealed interface OwnerAvatarResponseSemanticDisposition {
    data class Claimed(
        val ownerMaterialFingerprint: String,
        val requestIdHash: String,
        val claimedAtMillis: Long
    ) : OwnerAvatarResponseSemanticDisposition

    data object Rejected : OwnerAvatarResponseSemanticDisposition
    data class Suppressed(val retryAfterMillis: Long) : OwnerAvatarResponseSemanticDisposition
}
