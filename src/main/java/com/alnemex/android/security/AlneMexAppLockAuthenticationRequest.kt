/*
 * Authentication request whose reason defaults to app access, so it can be built with no
 * arguments.
 */
package com.alnemex.android.security

data class AlneMexAppLockAuthenticationRequest(
    val reason: AlneMexAppLockAuthenticationReason = AlneMexAppLockAuthenticationReason.AppAccess,
)
