/*
 * Fun interface, so a lambda can implement it; the result comes back through onResult rather than
 * as a return value.
 */
package com.alnemex.android.security

fun interface AlneMexAppLockAuthenticator {
    fun authenticate(
        request: AlneMexAppLockAuthenticationRequest,
        onResult: (AlneMexAppLockAuthenticationResult) -> Unit,
    )
}
