/*
 * Maps each plan action to the effect gate it needs, and computes a digest that binds an action to
 * its record, role, optional effect inputs and authority context. The digest joins a fixed domain
 * tag and the fields in a set order, so changing any field changes the result.
 */
package com.alnemex.android.growth

import java.security.MessageDigest

/**
 * Exposes the planner provenance singleton typed as Any, so holders see only an opaque value.
 */
internal val DIRECT_INVITE_D5_PLANNER_PROVENANCE: Any = DirectInviteRecoveryV3PlannerProvenance

/**
 * The when has no else, so a new action fails to compile until it is placed in one of the three
 * groups.
 */
internal fun DirectInviteRecoveryV3PlanAction.requiredEffectGate(): DirectInviteRecoveryV3EffectGate? =
    when (this) {
        // These seven actions need no effect gate and return null.
        DirectInviteRecoveryV3PlanAction.CreateSubmitExact,
        DirectInviteRecoveryV3PlanAction.RevokeQueryAuthoritativeState,
        DirectInviteRecoveryV3PlanAction.RevokeRepostExact,
        DirectInviteRecoveryV3PlanAction.RevokeRecovery,
        DirectInviteRecoveryV3PlanAction.PauseLiquidityNoCandidateTerminal,
        DirectInviteRecoveryV3PlanAction.SanitizedTerminalCAS,
        DirectInviteRecoveryV3PlanAction.RetainBeforeSubmit,
        -> null
        // Only this action maps to the Create gate.
        DirectInviteRecoveryV3PlanAction.CreateQueryByRequestID,
        -> DirectInviteRecoveryV3EffectGate.Create
        // The claim-side query, reuse and transaction actions map to the Claim gate.
        DirectInviteRecoveryV3PlanAction.ClaimQueryExactSlug,
        DirectInviteRecoveryV3PlanAction.ReuseOuterWireBeforePrepare,
        DirectInviteRecoveryV3PlanAction.QueryPreparedTransactionIDFirst,
        DirectInviteRecoveryV3PlanAction.QueryTransactionIDAndOuterSHA,
        DirectInviteRecoveryV3PlanAction.NewTransactionSameOuterWire,
        DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt,
        -> DirectInviteRecoveryV3EffectGate.Claim
    }

// Lowercase hex SHA-256 over the NUL-separated intent fields.
internal fun effectIntentDigest(
    action: DirectInviteRecoveryV3PlanAction,
    recordId: String?,
    recordRevision: Long,
    vaultRevision: Long,
    role: DirectInviteRecoveryV3Role,
    canonicalRecordSha256: String?,
    sourceSha256: String?,
    encryptedInviteSlug: String?,
    preparedTransactionId: String?,
    outerPayloadSha256: String?,
    expectedFullAlias: String?,
    authority: DirectInviteRecoveryV3AuthorityGuardContext,
): String {
    // Field order is part of the digest. The four optional effect inputs become empty text when
    // null, and numbers use decimal toString, so recordRevision 7 contributes "7".
    val canonical = listOf(
        "alnemex-direct-invite-recovery-v3-effect-intent-d5",
        action.wireValue,
        recordId,
        recordRevision.toString(),
        vaultRevision.toString(),
        role.wireValue,
        canonicalRecordSha256,
        sourceSha256,
        encryptedInviteSlug.orEmpty(),
        preparedTransactionId.orEmpty(),
        outerPayloadSha256.orEmpty(),
        expectedFullAlias.orEmpty(),
        authority.walletBindingHash,
        authority.walletRevision.toString(),
        authority.walletSessionEpochHash,
        authority.generation.toString(),
    ).joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8)
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical)
    // Masking with 0xff keeps each byte in 0..255, so byte -1 prints as "ff" and not "ffffffff";
    // the 32 digest bytes give 64 characters.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
