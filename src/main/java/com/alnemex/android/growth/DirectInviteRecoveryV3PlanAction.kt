/*
 * Enumerates the recovery plan actions; each carries a fixed wire string equal to its name with a
 * lowercase first letter.
 */
package com.alnemex.android.growth

/**
 * wireValue is fed into effectIntentDigest, so renaming a constant leaves digests unchanged, but
 * changing its wireValue changes every digest computed for that action.
 */
enum class DirectInviteRecoveryV3PlanAction(val wireValue: String) {
    CreateSubmitExact("createSubmitExact"),
    CreateQueryByRequestID("createQueryByRequestID"),
    RevokeQueryAuthoritativeState("revokeQueryAuthoritativeState"),
    RevokeRepostExact("revokeRepostExact"),
    ClaimQueryExactSlug("claimQueryExactSlug"),
    ReuseOuterWireBeforePrepare("reuseOuterWireBeforePrepare"),
    QueryPreparedTransactionIDFirst("queryPreparedTransactionIDFirst"),
    QueryTransactionIDAndOuterSHA("queryTransactionIDAndOuterSHA"),
    NewTransactionSameOuterWire("newTransactionSameOuterWire"),
    PauseLiquidityNoCandidateTerminal("pauseLiquidityNoCandidateTerminal"),
    SanitizedTerminalCAS("sanitizedTerminalCAS"),
    RawTransactionThenReceiptBeforeBootstrapDecrypt("rawTransactionThenReceiptBeforeBootstrapDecrypt"),
    RevokeRecovery("revokeRecovery"),
    RetainBeforeSubmit("retainBeforeSubmit"),
}
