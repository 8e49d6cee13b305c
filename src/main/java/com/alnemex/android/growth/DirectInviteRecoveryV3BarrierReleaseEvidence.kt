/*
 * Gathers what releasing a barrier needs. This covers record id and revisions, canonical hashes of
 * the record and its predecessor, authority and wallet identity, contact and dedupe hashes, and
 * the exact barrier and dedupe JSON. The JSON and local materialization evidence are exposed only
 * through accessor methods. Provenance is checked by reference against a shared token.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity

internal class DirectInviteRecoveryV3BarrierReleaseEvidence internal constructor(
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val canonicalRecordSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val walletIdentity: WalletGuardIdentity,
    val localContactIdHash: String,
    val inboundDedupeHash: String,
    val predecessorCanonicalRecordSha256: String,
    val predecessorRecordRevision: Long,
    val materializedAtEpochMs: Long?,
    exactBarrierJson: String,
    exactDedupeJson: String,
    private val localEvidence: DirectInviteRecoveryV3LocalMaterializationEvidence,
    private val provenance: Any,
) {
    /**
     * The constructor's JSON strings are kept in private fields, so exactBarrierJson and
     * exactDedupeJson are the only way to read them.
     */
    private val frozenBarrierJson = exactBarrierJson
    private val frozenDedupeJson = exactDedupeJson

    fun exactBarrierJson(): String = frozenBarrierJson

    fun exactDedupeJson(): String = frozenDedupeJson

    fun localMaterializationEvidence(): DirectInviteRecoveryV3LocalMaterializationEvidence =
        localEvidence

    // Identity check against the shared provenance token handed out by the factory.
    fun isFactoryProduced(): Boolean =
        provenance === DIRECT_INVITE_D6_BARRIER_RELEASE_PROVENANCE
}
