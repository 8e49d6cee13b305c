/*
 * Immutable recovery plan: a required action plus optional wire, slug, transaction, hash, seed and
 * receipt-request inputs, and a network boundary policy that defaults to None.
 */
package com.alnemex.android.growth

internal class DirectInviteRecoveryV3Plan(
    val action: DirectInviteRecoveryV3PlanAction,
    val exactSource: DirectInviteRecoveryV3ExactWire? = null,
    val encryptedInviteSlug: String? = null,
    val preparedTransactionId: String? = null,
    val outerPayloadSha256: String? = null,
    val terminalizationSeed: DirectInviteRecoveryV3TerminalizationSeed? = null,
    val preparedReceiptVerificationRequest: DirectInviteRecoveryV3ExactWire? = null,
    val networkBoundaryPolicy: DirectInviteRecoveryV3NetworkBoundaryPolicy = DirectInviteRecoveryV3NetworkBoundaryPolicy.None,
    ownerReceiptSteps: List<DirectInviteRecoveryV3OwnerReceiptStep> = emptyList(),
) {
    /**
     * toList builds a new list, so later changes to the caller's list do not reach the plan's
     * owner receipt steps.
     */
    val ownerReceiptSteps: List<DirectInviteRecoveryV3OwnerReceiptStep> = ownerReceiptSteps.toList()
}
