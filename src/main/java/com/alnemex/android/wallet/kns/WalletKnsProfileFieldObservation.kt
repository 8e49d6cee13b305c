/*
 * Records one profile field value read for an owner route, identity sequence and asset, together
 * with an optional reference hash, when it was observed and the evidence source.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * As a data class, equality covers every field, so two reads of the same value at different times
 * are not equal.
 */
data class WalletKnsProfileFieldObservation(
    val ownerRoute: WalletAddressRoute,
    val identitySequence: Long,
    val assetId: String,
    val fieldKey: KnsProfileFieldKey,
    val value: String,
    val referenceSha256: String?,
    val observedAtMillis: Long,
    val evidenceSource: WalletKnsEvidenceSource
) {
    /**
     * Redacted so the field value and owner details stay out of logs.
     */
    override fun toString(): String = "WalletKnsProfileFieldObservation(value=[redacted])"
}
