/*
 * Three possible outcomes of a one-shot submit: accepted, definitively not accepted, or ambiguous.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3OneShotSubmitResult {
    data object Accepted : DirectInviteRecoveryV3OneShotSubmitResult
    data object DefinitiveNotAccepted : DirectInviteRecoveryV3OneShotSubmitResult
    data object Ambiguous : DirectInviteRecoveryV3OneShotSubmitResult
}
