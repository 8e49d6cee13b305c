/*
 * Lists the three outcomes of deciding whether a sensitive action may run.
 */
package com.alnemex.android.security

internal enum class AlneMexSensitiveActionGateDecision {
    ProceedWithoutAuthentication,
    RequireAuthentication,
    Deny,
}
