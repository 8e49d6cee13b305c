/*
 * Outcome of checking a wrapper: success keeps both the exact wrapper wire and its inner payload,
 * and failure carries only a security reason.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3WrapperValidationResult {
    class Verified(
        val exactWrapperWire: DirectInviteRecoveryV3ExactWire,
        val exactInnerPayload: DirectInviteRecoveryV3ExactWire,
    ) : DirectInviteRecoveryV3WrapperValidationResult

    class SecurityTerminalRequired(
        val reason: DirectInviteRecoveryV3SecurityReason,
    ) : DirectInviteRecoveryV3WrapperValidationResult
}
