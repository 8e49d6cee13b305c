/*
 * Maps three flags to a gate decision: with protection disabled the action proceeds
 * unauthenticated, otherwise it requires authentication when an authorizer exists and the device
 * is secure, else it is denied.
 */
package com.alnemex.android.security

internal object AlneMexSensitiveActionGatePolicy {
    fun resolve(
        protectionEnabled: Boolean,
        authorizerAvailable: Boolean,
        deviceSecure: Boolean,
    ): AlneMexSensitiveActionGateDecision = when {
        !protectionEnabled -> AlneMexSensitiveActionGateDecision.ProceedWithoutAuthentication
        authorizerAvailable && deviceSecure -> AlneMexSensitiveActionGateDecision.RequireAuthentication
        else -> AlneMexSensitiveActionGateDecision.Deny
    }
}
