/*
 * Models the three outcomes of a native authentication attempt; only Failure carries a reason, and
 * Success and Cancelled are singletons.
 */
package com.alnemex.android.security

internal sealed interface AlneMexNativeAuthenticationResult {
    data object Success : AlneMexNativeAuthenticationResult
    data object Cancelled : AlneMexNativeAuthenticationResult
    data class Failure(val reason: AlneMexNativeAuthenticationFailure) : AlneMexNativeAuthenticationResult
}
