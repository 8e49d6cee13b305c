/*
 * One claimed owner response, scoped by wallet tag, with claim and expiry times.
 */
package com.alnemex.android.profile

internal data class OwnerResponseSemanticLedgerEntry(
    val walletScopeTag: String,
    val ownerMaterialFingerprint: String,
    val requestIdHash: String,
    val claimedAtMillis: Long,
    val expiresAtMillis: Long
)
