/*
 * Purposes of evidence, each with a snake_case wireValue string.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsEvidencePurpose(
    val wireValue: String
) {
    NodeSubmit("node_submit"),
    ConsensusStatus("consensus_status"),
    ProfileRead("profile_read"),
    LegacyUnverified("legacy_unverified")
}
