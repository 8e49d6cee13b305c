/*
 * Lists the owner receipt steps, each holding a fixed string form in wireValue that matches its
 * constant name in lower camel case.
 */
package com.alnemex.android.growth

internal enum class DirectInviteRecoveryV3OwnerReceiptStep(val wireValue: String) {
    AuthenticateRawTransactionAndDurableRouteEvidence(
        "authenticateRawTransactionAndDurableRouteEvidence",
    ),
    VerifyExactReceiptOnline("verifyExactReceiptOnline"),
    PermitBootstrapDecryptPlanning("permitBootstrapDecryptPlanning"),
}
