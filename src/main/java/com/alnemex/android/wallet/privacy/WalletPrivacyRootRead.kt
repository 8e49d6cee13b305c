/*
 * Read result for one wallet root, holding observation records, evidence and clusters, with
 * derived values recomputed on every access.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyRootRead(
    val walletRootId: String,
    val observations: List<WalletPrivacyObservationRecord>,
    val relations: List<WalletPrivacyEvidence>,
    val clusters: List<WalletPrivacyCluster>,
) {
    /**
     * Built anew on each read, from observations and relations only; clusters are not passed in.
     */
    val state: WalletPrivacyGraphState
        get() = WalletPrivacyGraphState(
            observations,
            relations,
        )

    val observationCount: Long
        get() = observations.size.toLong()

    val relationCount: Long
        get() = relations.size.toLong()
}
